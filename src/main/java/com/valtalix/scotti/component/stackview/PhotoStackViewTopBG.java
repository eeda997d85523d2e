/*
 * Draws the image at 80% size, tilted 10 degrees and nudged up and left, by transforming the
 * canvas in onDraw before the ImageView draws.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoStackViewTopBG extends ImageView{

	public PhotoStackViewTopBG(Context context) {
		super(context);
	}

	public PhotoStackViewTopBG(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoStackViewTopBG(Context context, AttributeSet attrs,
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
		// Canvas calls stack, so the drawable is scaled, then shifted, then rotated about the view
		// centre. For a 300x300 view, dx = 30 - 20 = 10 and dy = 30 - 30 = 0; the divisions by 15
		// and 10 are integer and truncate.
		float dx = (imgW * (1-imgS)/2) - imgW/15;
		float dy = (imgH * (1-imgS)/2) - imgH/10;
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		super.onDraw(canvas);
	}

}
