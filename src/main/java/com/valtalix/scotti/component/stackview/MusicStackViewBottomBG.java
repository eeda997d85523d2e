/*
 * ImageView that draws its image at 70%, shifted down and right by an eighth of its size beyond
 * centering.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valtalix.scotti.filemanager.Dimension;

public class MusicStackViewBottomBG extends ImageView 
{

	public MusicStackViewBottomBG(Context context) {
		super(context);
	}
	
	public MusicStackViewBottomBG(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MusicStackViewBottomBG(Context context, AttributeSet attrs, int defStyle)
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
	  
	  // dx adds to the centering offset and the eighth a correction of 0.5 minus the width divided
	  // by 100 dp in pixels; width 200 gives 30 + 25 before that correction.
	  dx = (imgW * (1 - imgS) / 2.0f)+imgW/8+(float)(0.5-imgW/Dimension.dip2px(getContext(), 100));  
	  dy = (imgH * (1 - imgS) / 2.0f)+imgH/8;  
	  canvas.translate(dx, dy);  
	  canvas.scale(imgS, imgS);  
	  super.onDraw(canvas);  
    }  
}
