/*
 * Image view that draws its content at 70% size, close to the centre of its bounds; PhotoViewGroup
 * uses it behind the inner photo.
 */
package com.valtalix.scotti.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView1 extends ImageView
{
	public RotateImageView1(Context context)
	{
		this(context, null);
	}
	
	public RotateImageView1(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.scale(0.7f, 0.7f);
		// The w/15 term offsets the 0.7 scale: width 200 gives 30 + 13 = 43, which is 30 px on
		// screen, the centring margin (200 - 140) / 2.
		float x = (float)(getMeasuredWidth() * 0.3 / 2) + getMeasuredWidth() / 15;
		float y = (float)(getMeasuredHeight() * 0.3 / 2) + getMeasuredHeight() / 15;
		canvas.translate(x, y);
		super.onDraw(canvas);
	}
}
