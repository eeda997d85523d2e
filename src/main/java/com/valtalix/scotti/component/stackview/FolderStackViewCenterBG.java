/*
 * ImageView that draws its image scaled to 90% and kept centered in the view.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FolderStackViewCenterBG extends ImageView 
{
	public FolderStackViewCenterBG(Context context) {
		super(context);
	}
	
	public FolderStackViewCenterBG(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FolderStackViewCenterBG(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override 
    protected void onDraw(Canvas canvas) 
	{	  
	  float dx, dy;
	  float imgS = (float)0.9;
	  int imgW = getMeasuredWidth();
	  int imgH = getMeasuredHeight();
	  // Shifting by half the freed space centers the scaled image: width 200 gives dx = 10, so it
	  // spans 10 to 190; dy works the same way.
	  dx = (imgW * (1 - imgS) / 2.0f);  
	  dy = (imgH * (1 - imgS) / 2.0f);  
	  canvas.translate(dx, dy);  
	  canvas.scale(imgS, imgS);  
      super.onDraw(canvas);  
    }  
}
