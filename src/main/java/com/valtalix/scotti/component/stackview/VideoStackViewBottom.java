/*
 * Draws the bottom card of the stack. The image is shifted down and right and tilted -5 degrees,
 * and four polygons are cut out of the clip so only a slanted inner window of the picture shows.
 * The four clip paths are fields that are rebuilt on every draw instead of being allocated each
 * frame.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VideoStackViewBottom extends ImageView {
	
	Path clipTopPath = new Path();
	Path clipBottomPath = new Path();
	Path clipLeftPath = new Path();
	Path clipRightPath = new Path();
	
	public VideoStackViewBottom(Context context) {
		super(context);
	}

	public VideoStackViewBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoStackViewBottom(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float imgS = 1F;
		int imgW = getMeasuredWidth();
		int imgH = getMeasuredHeight();
		// With imgS at 1 the centring terms are zero, so the offset is imgW/15 right and imgH/8
		// down, both truncated; a 460x460 view shifts by 30 and 57.
		float dx = (imgW * (1-imgS)/2) + imgW/15;
		float dy = (imgH * (1-imgS)/2) + imgH/8;
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		canvas.rotate(-5, getMeasuredWidth()/2, getMeasuredHeight()/2);
		try {
			// The paths persist between draws, so without a reset they would keep adding old
			// segments.
			clipTopPath.reset();
			clipBottomPath.reset();
			clipLeftPath.reset();
			clipRightPath.reset();
			clipTopPath.moveTo(0, 0);
			// For a height of 460, imgH*10/46 is 100, so this band runs from the top edge, rising
			// to -100 at the right, down to y 100 and out to x 552 and -46; DIFFERENCE removes it
			// from the drawable area.
			clipTopPath.lineTo(imgW, -(imgH*10/46));
			clipTopPath.lineTo(imgW+(imgW/5), (imgH*10/46));
			clipTopPath.lineTo(-(imgW/10), (imgH*10/46));
			clipTopPath.lineTo(0, 0);
			canvas.clipPath(clipTopPath, Region.Op.DIFFERENCE);
			
			// At 460, imgH*10/45 is 102, so this band covers y 358 to 562.
			clipBottomPath.moveTo(0, imgH-(imgH*10/45));
			clipBottomPath.lineTo(imgW, imgH-(imgH*10/45));
			clipBottomPath.lineTo(imgW+(imgW/5), (imgH*10/45)+imgH);
			clipBottomPath.lineTo(-(imgW/10), (imgH*10/45)+imgH);
			clipBottomPath.lineTo(0, imgH-(imgH*10/45));
			canvas.clipPath(clipBottomPath, Region.Op.DIFFERENCE);
			

			// At 460 wide, the left strip spans x -62 to 62 (4600/74). The right strip below uses
			// divisor 75 and spans x 399 to 521.
			clipLeftPath.moveTo(imgW*10/74, imgH/8);
			clipLeftPath.lineTo(imgW*10/74, imgH);
			clipLeftPath.lineTo(-(imgW*10/74), imgH/10+imgH);
			clipLeftPath.lineTo(-(imgW*10/74), imgH/10);
			clipLeftPath.lineTo(imgW*10/74, imgH/8);
			canvas.clipPath(clipLeftPath, Region.Op.DIFFERENCE);
						
			clipRightPath.moveTo(imgW*10/75+imgW, imgH/8);
			clipRightPath.lineTo(imgW*10/75+imgW, imgH);
			clipRightPath.lineTo(imgW-(imgW*10/75), imgH/10+imgH);
			clipRightPath.lineTo(imgW-(imgW*10/75), imgH/10);
			clipRightPath.lineTo(imgW*10/75+imgW, imgH/8);
			canvas.clipPath(clipRightPath, Region.Op.DIFFERENCE);
						
		} catch (UnsupportedOperationException e) {
			imgS = 0.01F;
			canvas.scale(imgS, imgS);
		}
		super.onDraw(canvas);
	}

}
