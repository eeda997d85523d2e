/*
 * Image view that draws its content at half size, pushed toward the lower right of its bounds;
 * PhotoViewGroup uses it for icon 0.
 */
package com.valtalix.scotti.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView0 extends ImageView
{
	public RotateImageView0(Context context)
	{
		this(context, null);
	}
	
	public RotateImageView0(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.scale(0.5f, 0.5f);
		// The offset is applied after the scale, so on screen it is halved: width 200 gives 100 +
		// 66 + 5 = 171, drawn at 85.5 px.
		float x = (float)(getMeasuredWidth() * 0.5) + getMeasuredWidth() / 3 + 5;
		float y = (float)(getMeasuredHeight() * 0.5) + getMeasuredHeight() / 3 + 5;
		canvas.translate(x, y);
		super.onDraw(canvas);
	}
}
