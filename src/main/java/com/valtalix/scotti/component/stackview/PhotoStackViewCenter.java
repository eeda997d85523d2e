/*
 * Draws the center photo with a margin cut away on every side, leaving an inner window 74 percent
 * of the width and 56 percent of the height.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoStackViewCenter extends ImageView {
	
	public PhotoStackViewCenter(Context context) {
		super(context);
	}
	
	public PhotoStackViewCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public PhotoStackViewCenter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		final float imgS = 1; // Image Scale
		final int imgW=getMeasuredWidth();
		final int imgH=getMeasuredHeight();
		
		// The margins come from integer math before Math.round, e.g. width 200 gives imgL 26 and
		// imgR 174, height 100 gives imgT 22 and imgB 78.
		final int imgL=Math.round(imgW*13/100);
		final int imgR=Math.round(imgW-imgW*13/100);
		final int imgT=Math.round(imgH*22/100);
		final int imgB=Math.round(imgH-imgH*22/100);
				
		// Each DIFFERENCE clip removes one margin strip; the corners are removed twice with the
		// same result.
		canvas.clipRect(0, 0, imgL, imgH, Region.Op.DIFFERENCE);   // left
		canvas.clipRect(imgR, 0, imgW, imgH, Region.Op.DIFFERENCE); // right
		canvas.clipRect(0, 0, imgW, imgT, Region.Op.DIFFERENCE);  // top
		canvas.clipRect(0, imgB, imgW, imgH, Region.Op.DIFFERENCE); // bottom
			
		// imgS is 1, so this translate is zero and the scale changes nothing.
		float dx = (imgW*(1-imgS))/2;
		float dy = (imgH*(1-imgS))/2;
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		super.onDraw(canvas);
	}	

}
