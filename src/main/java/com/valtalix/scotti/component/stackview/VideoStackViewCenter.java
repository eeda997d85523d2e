/*
 * Draws the image through a centred window by cutting a 15% strip from each side and a 22% band
 * from the top and bottom of the clip.
 */
package com.valtalix.scotti.component.stackview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VideoStackViewCenter extends ImageView {
	
	public VideoStackViewCenter(Context context) {
		super(context);
	}

	public VideoStackViewCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoStackViewCenter(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float imgS = 1F;
		int imgW = getMeasuredWidth();
		int imgH = getMeasuredHeight();
		// The products are divided as ints before Math.round, so they are already truncated. For
		// 200x100, the window is x 30 to 170 and y 22 to 78.
		int imgL = Math.round(imgW*15/100);
		int imgR = Math.round(imgW - imgW*15/100);
		int imgT = Math.round(imgH*22/100);
		int imgB = Math.round(imgH - imgH*22/100);

		canvas.clipRect(0, 0, imgL, imgH, Region.Op.DIFFERENCE);
		canvas.clipRect(imgR, 0, imgW, imgH, Region.Op.DIFFERENCE);
		canvas.clipRect(0, 0, imgW, imgT, Region.Op.DIFFERENCE);
		canvas.clipRect(0, imgB, imgW, imgH, Region.Op.DIFFERENCE);
		// With imgS at 1 this offset is zero and the scale changes nothing.
		float dx = (imgW * (1-imgS)/2);
		float dy = (imgH * (1-imgS)/2);
		canvas.translate(dx, dy);
		canvas.scale(imgS, imgS);
		super.onDraw(canvas);
	}

}
