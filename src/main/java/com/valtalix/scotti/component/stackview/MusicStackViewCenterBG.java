/*
 * ImageView that draws its image scaled to 70% and centered in the view.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MusicStackViewCenterBG extends ImageView 
{
	public MusicStackViewCenterBG(Context context) {
		super(context);
	}
	
	public MusicStackViewCenterBG(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MusicStackViewCenterBG(Context context, AttributeSet attrs, int defStyle)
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
	  // Half of the freed 30% goes on each side: width 200 gives dx = 30, so the image spans 30 to
	  // 170; height is handled the same way.
	  dx = (imgW * (1 - imgS) / 2.0f);  
	  dy = (imgH * (1 - imgS) / 2.0f);  
	  canvas.translate(dx, dy);  
	  canvas.scale(imgS, imgS);  
      super.onDraw(canvas);  
    }  
}
