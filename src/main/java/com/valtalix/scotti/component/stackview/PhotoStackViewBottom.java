/*
 * Draws the lower photo of the stack shifted right and down and tilted 5 degrees
 * counter-clockwise, with four quadrilaterals cut from the clip so only an inner band of the image
 * is painted. The four Path fields are reset and rebuilt from the measured size on every draw,
 * then subtracted from the clip before the ImageView draws its drawable.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 
 * Bottom photo of the stack, drawn tilted and clipped along its edges.
 */
public class PhotoStackViewBottom extends ImageView {
	
	/**
	 * Rebuilt on each draw, so each path is reset first or earlier outlines would add up.
	 */
	Path clipTopPath = new Path();
	Path clipBottomPath = new Path();
	Path clipLeftPath = new Path();
	Path clipRightPath = new Path();
	
	public PhotoStackViewBottom(Context context) {
		super(context);
	}
	
	public PhotoStackViewBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public PhotoStackViewBottom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		
		final float imgS = 1; // Image Scale
		final int imgW=getMeasuredWidth();
		final int imgH=getMeasuredHeight();

		// imgS is 1, so the centering term is 0 and only imgW/15 and imgH/8 remain, in integer
		// division; e.g. 150x160 gives dx 10, dy 20.
		float dx = (imgW*(1-imgS))/2+imgW/15;
		float dy = (imgH*(1-imgS))/2+imgH/8;
		
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		
		// Rotating after the translate and before the clips makes the cut-outs tilt with the
		// image.
		canvas.rotate(-5, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		try
		{
		clipTopPath.reset();
		clipBottomPath.reset();
		clipLeftPath.reset();
		clipRightPath.reset();
		// Top
		clipTopPath.moveTo(0, 0); 
		clipTopPath.lineTo(imgW, -imgH*10/46); 
		clipTopPath.lineTo(imgW/5+imgW, imgH*10/46); 
		clipTopPath.lineTo(-imgW/10, imgH*10/46); 
		clipTopPath.lineTo(0, 0); 
		// DIFFERENCE subtracts this quad from the clip; for imgH 160 the integer term imgH*10/46
		// is 34, so the strip above about y 34 is hidden.
		canvas.clipPath(clipTopPath,Region.Op.DIFFERENCE); 
		
		// Bottom
		clipBottomPath.moveTo(0, imgH-imgH*10/45); 
		clipBottomPath.lineTo(imgW, imgH-imgH*10/45);
		clipBottomPath.lineTo(imgW/5+imgW, imgH*10/45+imgH); 
		clipBottomPath.lineTo(-imgW/10, imgH*10/45+imgH); 
		clipBottomPath.lineTo(0, imgH-imgH*10/45); 
		canvas.clipPath(clipBottomPath,Region.Op.DIFFERENCE); 
		
		 // Left
		clipLeftPath.moveTo(imgW*10/80, imgH/8); 
		clipLeftPath.lineTo(imgW*10/80, imgH); 
		clipLeftPath.lineTo(-(imgW*10/80), imgH+imgH/10); 
		clipLeftPath.lineTo(-(imgW*10/80), imgH/10); 
		clipLeftPath.lineTo(imgW*10/80, imgH/8); 
		canvas.clipPath(clipLeftPath,Region.Op.DIFFERENCE); 
		
		 // Right
		clipRightPath.moveTo(imgW*10/75+imgW, imgH/8); 
		clipRightPath.lineTo(imgW*10/75+imgW, imgH); 
		clipRightPath.lineTo(imgW-imgW*10/75, imgH+imgH/10); 
		clipRightPath.lineTo(imgW-imgW*10/75, imgH/10); 
		clipRightPath.lineTo(imgW*10/75+imgW, imgH/8);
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
