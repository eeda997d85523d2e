/*
 * ImageView drawing its image shifted down and right by an eighth of its size, seen only through a
 * window masking 30% left, 6% right, 31% top and 6% bottom.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MusicStackViewBottom extends ImageView 
{

	public MusicStackViewBottom(Context context) {
		super(context);
	}
	
	public MusicStackViewBottom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MusicStackViewBottom(Context context, AttributeSet attrs, int defStyle)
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
	  // For a 200x200 view the window spans x 60 to 188 and y 62 to 188.
	  int imgL = Math.round(30 * imgW / 100);  
	  int imgR = Math.round(imgW - 6 * imgW / 100);
	  int imgT = Math.round(31 * imgH / 100);
	  int imgB = Math.round(imgH - 6 * imgH / 100);
	  
	  canvas.clipRect(0, 0, imgL, imgH, Region.Op.DIFFERENCE);
	  canvas.clipRect(imgR, 0, imgW, imgH, Region.Op.DIFFERENCE);  
	  canvas.clipRect(0, 0,  imgW, imgT, Region.Op.DIFFERENCE);  
	  canvas.clipRect(0, imgB, imgW, imgH, Region.Op.DIFFERENCE);
	  // Clips precede the translate, so the window stays put; at 200 pixels the image moves 25
	  // each way.
	  dx = (imgW * (1 - imgS) / 2.0f)+imgW/8;  
	  dy = (imgH * (1 - imgS) / 2.0f)+imgH/8;  
	  canvas.translate(dx, dy);  
	  canvas.scale(imgS, imgS);  
	  super.onDraw(canvas);  
    }  
}
