/*
 * Draws the image at 85% size, centred, by shifting the canvas half the lost space and then
 * scaling.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VideoStackViewCenterBG extends ImageView{

	public VideoStackViewCenterBG(Context context) {
		super(context);
	}

	public VideoStackViewCenterBG(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoStackViewCenterBG(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		float imgS = 0.85F;
		int imgW = getMeasuredWidth();
		int imgH = getMeasuredHeight();
		// For a 200-wide view, dx is 15, so the 170-pixel image has 15 pixels on each side.
		float dx = (imgW * (1-imgS)/2);
		float dy = (imgH * (1-imgS)/2);
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		super.onDraw(canvas);
	}

}
