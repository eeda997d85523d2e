/*
 * Image view that draws its content at 70% size, shifted up and left of centre and tilted
 * clockwise; PhotoViewGroup uses it for layer 3 and its background.
 */
package com.valtalix.scotti.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView3 extends ImageView
{
	/**
	 * A positive angle turns the content clockwise on screen, around its own centre.
	 */
	private int degrees = 5;

	public RotateImageView3(Context context)
	{
		super(context);
	}

	public RotateImageView3(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RotateImageView3(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.scale(0.7f, 0.7f);
		// Width 200 gives 30 - 13 = 17 scaled units, about 12 px on screen, up and left of the
		// centred 30 px.
		float x = (float)(getMeasuredWidth() * 0.3 / 2) - getMeasuredWidth() / 15;
		float y = (float)(getMeasuredHeight() * 0.3 / 2) - getMeasuredHeight() / 15;
		canvas.translate(x, y);
		canvas.rotate(degrees, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		super.onDraw(canvas);
	}
}
