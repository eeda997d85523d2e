/*
 * ImageView that draws its image at full size, visible only through a centered window masking 18%
 * of the width and height on every side.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MusicStackViewCenter extends ImageView 
{

	public MusicStackViewCenter(Context context) {
		super(context);
	}
	
	public MusicStackViewCenter(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MusicStackViewCenter(Context context, AttributeSet attrs, int defStyle)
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
	  // Integer math truncates before rounding: a 200x200 view keeps x and y from 36 to 164.
	  int imgL = Math.round(18 * imgW / 100);  
	  int imgR = Math.round(imgW - 18 * imgW / 100);
	  int imgT = Math.round(18 * imgH / 100);
	  int imgB = Math.round(imgH - 18 * imgH / 100);
	  
	  // Each DIFFERENCE clip removes one border strip; the four leave only the central window.
	  canvas.clipRect(0, 0, imgL, imgH, Region.Op.DIFFERENCE);
	  canvas.clipRect(imgR, 0, imgW, imgH, Region.Op.DIFFERENCE);  
	  canvas.clipRect(0, 0,  imgW, imgT, Region.Op.DIFFERENCE);  
	  canvas.clipRect(0, imgB, imgW, imgH, Region.Op.DIFFERENCE);
	  // Scale 1 makes these offsets zero, so the canvas transform has no effect.
	  dx = (imgW * (1 - imgS) / 2.0f);  
	  dy = (imgH * (1 - imgS) / 2.0f);  
	  canvas.translate(dx, dy);  
	  canvas.scale(imgS, imgS);  
      super.onDraw(canvas);  
    }  
}
