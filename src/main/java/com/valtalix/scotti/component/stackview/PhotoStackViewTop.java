/*
 * Draws the upper photo of the stack nudged left and up and tilted 10 degrees clockwise, with four
 * quadrilaterals cut from the clip so only an inner band of the image is painted. The four Path
 * fields are reset and rebuilt from the measured size on every draw, then subtracted from the clip
 * before the ImageView draws.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 
 * Top photo of the stack, drawn tilted and clipped along its edges.
 */
public class PhotoStackViewTop extends ImageView {
	
	Path clipTopPath = new Path();
	Path clipBottomPath = new Path();
	Path clipLeftPath = new Path();
	Path clipRightPath = new Path();
	
	public PhotoStackViewTop(Context context) {
		super(context);
	}
	
	public PhotoStackViewTop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public PhotoStackViewTop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		
		final float imgS = 1; // Image Scale
		final int imgW=getMeasuredWidth();
		final int imgH=getMeasuredHeight();
		
		// imgS is 1, so only the negative terms remain: 200x200 gives dx -10 and dy -20.
		float dx = (imgW*(1-imgS))/2-imgW/20;
		float dy = (imgH*(1-imgS))/2-imgH/10;
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		
		// Rotating after the translate and before the clips makes the cut-outs tilt with the
		// image.
		canvas.rotate(10, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		try
		{
		clipTopPath.reset();
		clipBottomPath.reset();
		clipLeftPath.reset();
		clipRightPath.reset();
		// Top
		clipTopPath.moveTo(0, 0); 
		clipTopPath.lineTo(imgW, 0); 
		// For imgH 200 the integer term imgH*10/47 is 42, so the strip down to about y 42 is
		// removed.
		clipTopPath.lineTo(imgW, imgH*10/47); 
		clipTopPath.lineTo(-imgW/20, imgH*10/47); 
		clipTopPath.lineTo(0, 0); 
		canvas.clipPath(clipTopPath,Region.Op.DIFFERENCE); 
		
		// Bottom
		clipBottomPath.moveTo(0, imgH-imgH*10/43); 
		clipBottomPath.lineTo(imgW, imgH-imgH*10/43);
		clipBottomPath.lineTo(imgW*6/5, imgH*1/8+imgH); 
		clipBottomPath.lineTo(-imgW/5, imgH*1/8+imgH); 
		clipBottomPath.lineTo(0, imgH-imgH*10/43); 
		canvas.clipPath(clipBottomPath,Region.Op.DIFFERENCE); 
		
		 // Left
		clipLeftPath.moveTo(imgW*10/80, imgH/8); 
		clipLeftPath.lineTo(imgW*10/80, imgH); 
		clipLeftPath.lineTo(-(imgW*10/80), imgH+imgH/10); 
		clipLeftPath.lineTo(-(imgW*10/80), imgH/10); 
		clipLeftPath.lineTo(imgW*10/80, imgH/8); 
		canvas.clipPath(clipLeftPath,Region.Op.DIFFERENCE); 
		
		 // Right
		clipRightPath.moveTo(imgW*10/80+imgW, imgH*1/10); 
		clipRightPath.lineTo(imgW*10/80+imgW, imgH-imgH*1/5); 
		clipRightPath.lineTo(imgW-imgW*10/80, imgH-imgH*1/5); 
		clipRightPath.lineTo(imgW-imgW*10/80, imgH*1/5); 
		clipRightPath.lineTo(imgW*10/80+imgW, imgH/10); 
		canvas.clipPath(clipRightPath,Region.Op.DIFFERENCE); 
		
		}
		catch(UnsupportedOperationException e)
		{
			// If a clip call throws, the canvas is shrunk to 1 percent so the image is drawn
			// nearly invisibly instead of uncut.
			canvas.scale(0.01f, 0.01f);
		}
		super.onDraw(canvas);
	}	

}
