/*
 * Image view for the check icon that draws its content at half size toward the lower left,
 * mirroring RotateImageView0's horizontal offset.
 */
package com.valtalix.scotti.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageViewC extends ImageView
{
	public RotateImageViewC(Context context)
	{
		this(context, null);
	}
	
	public RotateImageViewC(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.scale(0.5f, 0.5f);
		// Width 200 gives 100 - 66 - 5 = 29 scaled units, 14.5 px on screen, while y matches
		// RotateImageView0 at 85.5 px.
		float x = (float)(getMeasuredWidth() * 0.5) - getMeasuredWidth() / 3 - 5;
		float y = (float)(getMeasuredHeight() * 0.5) + getMeasuredHeight() / 3 + 5;
		canvas.translate(x, y);
		super.onDraw(canvas);
	}
}
