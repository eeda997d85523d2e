/*
 * Draws the image at 80% size, tilted -5 degrees and moved down and right, by transforming the
 * canvas before the ImageView draws.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VideoStackViewBottomBG extends ImageView{

	public VideoStackViewBottomBG(Context context) {
		super(context);
	}

	public VideoStackViewBottomBG(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoStackViewBottomBG(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		float imgS = 0.80F;
		int imgW = getMeasuredWidth();
		int imgH = getMeasuredHeight();
		//rotate preview
		canvas.rotate(-5, getMeasuredWidth()/2, getMeasuredHeight()/2);
		// For a 360x360 view, dx = 36 + 20 = 56 and dy = 36 + 45 = 81, so a 288-pixel image sits
		// below and right of centre.
		float dx = (imgW * (1-imgS)/2) + imgW/18;
		float dy = (imgH * (1-imgS)/2) + imgH/8;
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		super.onDraw(canvas);
	}

}
