/*
 * ImageView whose drawing is limited to an inner window, with 13% of the width masked at each side
 * and 22% of the height at top and bottom.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlurImageView extends ImageView 
{

	public BlurImageView(Context context) {
		super(context);
	}
	
	public BlurImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public BlurImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override 
    protected void onDraw(Canvas canvas) 
	{	  
	  float dx, dy;
	  float imgS = 1;
	  int imgW = getMeasuredWidth();
	  int imgH = getMeasuredHeight();
	  // Integer math truncates before rounding: width 200 gives left edge 26 and right edge 174.
	  int imgL = Math.round(13 * imgW / 100);  
	  int imgR = Math.round(imgW - 13 * imgW / 100);
	  int imgT = Math.round(22 * imgH / 100);
	  int imgB = Math.round(imgH - 22 * imgH / 100);
	  
	  // Each DIFFERENCE clip cuts away one border strip; together they leave only the inner
	  // window.
	  canvas.clipRect(0, 0, imgL, imgH, Region.Op.DIFFERENCE);
	  canvas.clipRect(imgR, 0, imgW, imgH, Region.Op.DIFFERENCE);  
	  canvas.clipRect(0, 0,  imgW, imgT, Region.Op.DIFFERENCE);  
	  canvas.clipRect(0, imgB, imgW, imgH, Region.Op.DIFFERENCE);
	  // Scale 1 makes these offsets zero.
	  dx = (imgW * (1 - imgS) / 2.0f);  
	  dy = (imgH * (1 - imgS) / 2.0f);  
	  canvas.translate(dx, dy);  
	  canvas.scale(imgS, imgS);  
	    super.onDraw(canvas);  
    }  
}
