/*
 * ImageView drawing its image shifted up and left by an eighth of its size, seen only through a
 * window masking 6% left, 30% right, 6% top and 31% bottom, mirroring the bottom view.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MusicStackViewTop extends ImageView 
{

	public MusicStackViewTop(Context context) {
		super(context);
	}
	
	public MusicStackViewTop(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MusicStackViewTop(Context context, AttributeSet attrs, int defStyle)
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
	  // For a 200x200 view the window spans x 12 to 140 and y 12 to 138.
	  int imgL = Math.round(6 * imgW / 100);  
	  int imgR = Math.round(imgW - 30 * imgW / 100);
	  int imgT = Math.round(6 * imgH / 100);
	  int imgB = Math.round(imgH - 31 * imgH / 100);
	  
	  canvas.clipRect(0, 0, imgL, imgH, Region.Op.DIFFERENCE);
	  canvas.clipRect(imgR, 0, imgW, imgH, Region.Op.DIFFERENCE);  
	  canvas.clipRect(0, 0,  imgW, imgT, Region.Op.DIFFERENCE);  
	  canvas.clipRect(0, imgB, imgW, imgH, Region.Op.DIFFERENCE);
	  // Negative offsets move the image 25 pixels up and left at 200; the clip, set earlier, does
	  // not move.
	  dx = (imgW * (1 - imgS) / 2.0f)-imgW/8;  
	  dy = (imgH * (1 - imgS) / 2.0f)-imgH/8;  
	  canvas.translate(dx, dy);  
	  canvas.scale(imgS, imgS);  
	    super.onDraw(canvas);  
    }  
}
