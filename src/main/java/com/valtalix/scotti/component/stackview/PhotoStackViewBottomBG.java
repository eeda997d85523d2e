/*
 * Draws the background behind the bottom photo at 80 percent size, tilted the same 5 degrees
 * counter-clockwise and pushed right and down.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoStackViewBottomBG extends ImageView {
	
	
	public PhotoStackViewBottomBG(Context context) {
		super(context);
	}
	
	public PhotoStackViewBottomBG(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public PhotoStackViewBottomBG(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		
		final float imgS = 0.8f; // Image Scale
		final int imgW=getMeasuredWidth();
		final int imgH=getMeasuredHeight();
		
		canvas.rotate(-5, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
			
		// A tenth of each side centers the 0.8 scale, then imgW/18 and imgH/8 add the offset; e.g.
		// 180x160 gives dx 28 and dy 36.
		float dx = (imgW*(1-imgS))/2+imgW/18;
		float dy = (imgH*(1-imgS))/2+imgH/8;
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		super.onDraw(canvas);
	}	

}
