/*
 * Draws the center background at 80 percent of its measured size, centered in the view.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoStackViewCenterBG extends ImageView {
	
	public PhotoStackViewCenterBG(Context context) {
		super(context);
	}
	
	public PhotoStackViewCenterBG(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public PhotoStackViewCenterBG(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		
		final float imgS = 0.8f; // Image Scale
		final int imgW=getMeasuredWidth();
		final int imgH=getMeasuredHeight();
			
		// Shifting by a tenth of each side centers the shrunken drawing, e.g. 200x200 gives dx =
		// dy = 20 and a 160x160 image.
		float dx = (imgW*(1-imgS))/2;
		float dy = (imgH*(1-imgS))/2;
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		super.onDraw(canvas);
	}	

}
