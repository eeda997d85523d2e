/*
 * Draws the check-box image at 80 percent size, moved left of center and down.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoStackViewCheck extends ImageView {
	
	public PhotoStackViewCheck(Context context) {
		super(context);
	}
	
	public PhotoStackViewCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public PhotoStackViewCheck(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		
		final float imgS = 0.8f; // Image Scale
		final int imgW=getMeasuredWidth();
		final int imgH=getMeasuredHeight();
			
		// The vertical extra term uses imgW, not imgH; for 160x160 dx is 16 - 40 = -24 and dy is
		// 16 + 20 = 36.
		float dx = (imgW*(1-imgS))/2-imgW/4;
		float dy = (imgH*(1-imgS))/2+imgW/8;
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		super.onDraw(canvas);
	}	

}
