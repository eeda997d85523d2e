/*
 * Draws the top card of the stack. The image is moved up and left, tilted 10 degrees about the
 * view centre, and then four polygons are cut out of the clip so only a slanted inner window
 * remains. The clip paths are fields that are reset and rebuilt on each draw.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VideoStackViewTop extends ImageView{

	Path clipTopPath = new Path();
	Path clipBottomPath = new Path();
	Path clipLeftPath = new Path();
	Path clipRightPath = new Path();
		
	public VideoStackViewTop(Context context) {
		super(context);
	}

	public VideoStackViewTop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoStackViewTop(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float imgS = 1F;
		int imgW = getMeasuredWidth();
		int imgH = getMeasuredHeight();
		// For a 470x470 view, dx is -23 (integer division) and dy is about -44.76, because
		// dividing by 10.5 is done in floating point.
		float dx = (imgW * (1-imgS)/2) - imgW/20;
		float dy = (float) ((imgH * (1-imgS)/2) - imgH/10.5);
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		canvas.rotate(10, getMeasuredWidth()/2, getMeasuredHeight()/2);
		try {
			// The paths persist between draws, so they must be cleared before new segments are
			// added.
			clipTopPath.reset();
			clipBottomPath.reset();
			clipLeftPath.reset();
			clipRightPath.reset();
			// At 470, imgH*10/47 is 100, so this band runs from the top edge down to y 100 and
			// reaches x -23 on the left.
			clipTopPath.moveTo(0, 0);
			clipTopPath.lineTo(imgW, 0);
			clipTopPath.lineTo(imgW, (imgH*10/47));
			clipTopPath.lineTo(-(imgW/20), (imgH*10/47));
			clipTopPath.lineTo(0, 0);
			canvas.clipPath(clipTopPath, Region.Op.DIFFERENCE);
			
			// At 470, the bottom band starts at y 361 (470 - 109) and runs to y 528, spreading
			// from x -94 to 564.
			clipBottomPath.moveTo(0, imgH-(imgH*10/43));
			clipBottomPath.lineTo(imgW, imgH-(imgH*10/43));
			clipBottomPath.lineTo(imgW+(imgW/5), (imgH/8)+imgH);
			clipBottomPath.lineTo(-(imgW/5), (imgH/8)+imgH);
			clipBottomPath.lineTo(0, imgH-(imgH*10/43));
			canvas.clipPath(clipBottomPath, Region.Op.DIFFERENCE);
			
			clipLeftPath.moveTo(imgW*10/74, imgH/8);
			clipLeftPath.lineTo(imgW*10/74, imgH);
			clipLeftPath.lineTo(-(imgW*10/74), imgH/10+imgH);
			clipLeftPath.lineTo(-(imgW*10/74), imgH/10);
			clipLeftPath.lineTo(imgW*10/74, imgH/8);
			canvas.clipPath(clipLeftPath, Region.Op.DIFFERENCE);
			
			// At 470 wide, 4700/80 is 58, so the right strip covers x 412 to 528 between y 47 and
			// 376, with its inner top corner lowered to y 94.
			clipRightPath.moveTo(imgW*10/80+imgW, imgH/10);
			clipRightPath.lineTo(imgW*10/80+imgW, imgH-imgH/5);
			clipRightPath.lineTo(imgW-(imgW*10/80), imgH-imgH/5);
			clipRightPath.lineTo(imgW-(imgW*10/80), imgH/5);
			clipRightPath.lineTo(imgW*10/80+imgW, imgH/10);
			canvas.clipPath(clipRightPath, Region.Op.DIFFERENCE);
			
		} catch (UnsupportedOperationException e) {
			// If clipPath is not supported on this canvas, shrinking to 1% keeps the image from
			// being drawn unclipped.
			imgS = 0.01F;
			canvas.scale(imgS, imgS);
		}
		
		
	    super.onDraw(canvas);
	}

}
