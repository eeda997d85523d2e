/*
 * ImageView that draws its image at 70%, shifted up and left by an eighth of its size, mirroring
 * the bottom background.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valtalix.scotti.filemanager.Dimension;

public class MusicStackViewTopBG extends ImageView 
{

	public MusicStackViewTopBG(Context context) {
		super(context);
	}
	
	public MusicStackViewTopBG(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MusicStackViewTopBG(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override 
    protected void onDraw(Canvas canvas) 
	{	  
	  float dx, dy;
	  float imgS = (float) 0.7;
	  int imgW = getMeasuredWidth();
	  int imgH = getMeasuredHeight();
	  
	  // Every term of the bottom background's dx is subtracted here instead, including the 0.5
	  // minus width over 100 dp correction; width 200 gives 30 - 25 before that correction.
	  dx = (imgW * (1 - imgS) / 2.0f)-imgW/8-(float)(0.5-imgW/Dimension.dip2px(getContext(), 100));  
	  dy = (imgH * (1 - imgS) / 2.0f)-imgH/8;  
	  canvas.translate(dx, dy);  
	  canvas.scale(imgS, imgS);  
      super.onDraw(canvas);  
    }  
}
