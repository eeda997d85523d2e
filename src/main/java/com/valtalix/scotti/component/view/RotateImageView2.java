/*
 * Image view that draws its content at 70% size, shifted right and down from centre and tilted;
 * PhotoViewGroup uses it for layer 2 and its background.
 */
package com.valtalix.scotti.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView2 extends ImageView
{
	/**
	 * Tilt passed to canvas.rotate; a negative angle turns the content counterclockwise on screen.
	 */
	private int degrees = -5;
	
	public RotateImageView2(Context context)
	{
		super(context);
	}

	public RotateImageView2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RotateImageView2(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.scale(0.7f, 0.7f);
		// Width 200 gives 30 + 40 - 1 = 69 scaled units, about 48 px on screen, some 18 px past
		// the centred position.
		float x = (float)(getMeasuredWidth() * 0.3 / 2) + getMeasuredWidth() / 5 - 1;
		float y = (float)(getMeasuredHeight() * 0.3 / 2) + getMeasuredHeight() / 5 - 1;
		canvas.translate(x, y);
		// The pivot at w/2, h/2 in the translated, scaled space is the centre of the drawn
		// content, so the content turns in place.
		canvas.rotate(degrees, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		super.onDraw(canvas);
	}
}
