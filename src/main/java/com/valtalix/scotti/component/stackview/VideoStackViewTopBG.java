/*
 * Draws the image at 80% size, tilted 10 degrees and shifted up and left, by transforming the
 * canvas in onDraw.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VideoStackViewTopBG extends ImageView{

	public VideoStackViewTopBG(Context context) {
		super(context);
	}

	public VideoStackViewTopBG(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoStackViewTopBG(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		float imgS = 0.80F;
		int imgW = getMeasuredWidth();
		int imgH = getMeasuredHeight();
		//rotate preview
		canvas.rotate(10, getMeasuredWidth()/2, getMeasuredHeight()/2);
		// For a 450x450 view, dx = 45 - 30 = 15 and dy = 45 - 45 = 0. Scaling is applied first,
		// then the shift, then the rotation about the centre.
		float dx = (imgW * (1-imgS)/2) - imgW/15;
		float dy = (imgH * (1-imgS)/2) - imgH/10;
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		super.onDraw(canvas);
	}

}
