/*
 * ImageView that draws its image at 80%, shifted down, inside a window masking 25% of the width
 * per side, 32% of the height on top and 19% below.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FolderStackViewCenter extends ImageView 
{

	public FolderStackViewCenter(Context context) {
		super(context);
	}
	
	public FolderStackViewCenter(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FolderStackViewCenter(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override 
    protected void onDraw(Canvas canvas) 
	{	  
	  float dx, dy;
	  float imgS = (float)0.8;
	  int imgW = getMeasuredWidth();
	  int imgH = getMeasuredHeight();
	  int imgL = Math.round(25 * imgW / 100);
	  int imgR = Math.round(imgW - 25 * imgW / 100);
	  int imgT = Math.round(32 * imgH / 100);
	  int imgB = Math.round((imgH - 19 * imgH / 100));
	  
	  // Clips are set before the translate and scale, so the window stays in view coordinates
	  // while the image moves.
	  canvas.clipRect(0, 0, imgL, imgH, Region.Op.DIFFERENCE);
	  canvas.clipRect(imgR, 0, imgW, imgH, Region.Op.DIFFERENCE);  
	  canvas.clipRect(0, 0,  imgW, imgT, Region.Op.DIFFERENCE);  
	  canvas.clipRect(0, imgB, imgW, imgH, Region.Op.DIFFERENCE);
	  dx = (imgW * (1 - imgS) / 2.0f);  
	  // For a 300x300 view: dx = 30, dy = 30 + 20 = 50; imgH/15 is integer division.
	  dy = (imgH * (1 - imgS) / 2.0f) + imgH/15;  
	  canvas.translate(dx, dy);  
	  canvas.scale(imgS, imgS);  
	    super.onDraw(canvas);  
    }  
}
