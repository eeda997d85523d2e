/*
 * Builds a stacked photo badge by inflating a fixed layout into this frame and keeping handles to
 * its layered image views. Each layer except the inner photo is an ImageView subclass that draws
 * its content shrunk, shifted and sometimes tilted. A caller sizes all layers once with
 * setImageSize, then fills them through the setImage methods. Photo layers fade in while shrinking
 * from 120%, with start delays of 0, 300 and 600 ms for layers 3, 2 and 1 (and icon 0), so layers
 * filled together appear back to front. The check layer is shown or hidden without animation.
 */
package com.valtalix.scotti.component.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtalix.scotti.R;

public class PhotoViewGroup extends FrameLayout
{
	/**
	 * The BG views are background layers paired with the photo views of the same number, and each
	 * pair is animated together.
	 */
	private RotateImageView3 imgbtnPhotosICON3BG;
	private RotateImageView3 imgbtnPhotosICON3;
	private RotateImageView2 imgbtnPhotosICON2BG;
	private RotateImageView2 imgbtnPhotosICON2;
	private RotateImageView1 imgbtnPhotosICON1BG;
	private ImageView imgbtnPhotosICON1;
	private RotateImageView0 imgbtnPhotosICON0;
	private RotateImageViewC imgbtnCheckICON;
	
	public PhotoViewGroup(Context context)
	{
		this(context, null);
	}

	public PhotoViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// attachToRoot true adds the inflated views as children of this frame so findViewById
		// below can reach them; each cast throws ClassCastException if the layout gives an id a
		// different view type.
		LayoutInflater.from(context).inflate(R.layout.group_photo_view, this, true);
		imgbtnPhotosICON3BG = (RotateImageView3) findViewById(R.id.imgbtnPhotosICON3BG);
		imgbtnPhotosICON3 = (RotateImageView3) findViewById(R.id.imgbtnPhotosICON3);
		imgbtnPhotosICON2BG = (RotateImageView2) findViewById(R.id.imgbtnPhotosICON2BG);
		imgbtnPhotosICON2 = (RotateImageView2) findViewById(R.id.imgbtnPhotosICON2);
		imgbtnPhotosICON1BG = (RotateImageView1) findViewById(R.id.imgbtnPhotosICON1BG);
		imgbtnPhotosICON1 = (ImageView) findViewById(R.id.imgbtnPhotosICON1);
		imgbtnPhotosICON0 = (RotateImageView0) findViewById(R.id.imgbtnPhotosICON0);
		imgbtnCheckICON = (RotateImageViewC) findViewById(R.id.imgbtnCheckICON);
	}
	
	public void setImageSize(Context context, int imageSize)
	{
		// The inner photo side is 70% of imageSize minus a border of imageSize/20+1; for imageSize
		// 200 that is 140 - 11 = 129 px square. These params carry RelativeLayout rules, which
		// take effect only under a RelativeLayout parent.
		RelativeLayout.LayoutParams llParamsIMG = new RelativeLayout.LayoutParams((int)(imageSize * 0.7 - (imageSize / 20 + 1)), (int)(imageSize * 0.7 - (imageSize / 20 + 1)));
		llParamsIMG.addRule(RelativeLayout.CENTER_IN_PARENT);	
		// This one full-size params instance is assigned to every layer except the inner photo, so
		// those views share the same object.
		RelativeLayout.LayoutParams rlParamsIMG = new RelativeLayout.LayoutParams(imageSize, imageSize);
		rlParamsIMG.addRule(RelativeLayout.CENTER_IN_PARENT);		
		
		imgbtnCheckICON.setLayoutParams(rlParamsIMG);
		// Padding is imageSize/30+1 on each side, 7 px for imageSize 200; the +1 keeps it at least
		// 1 px when imageSize is below 30.
		imgbtnCheckICON.setPadding(imageSize / 30 + 1, imageSize / 30 + 1, imageSize / 30 + 1, imageSize / 30 + 1);
		imgbtnPhotosICON0.setLayoutParams(rlParamsIMG);
		imgbtnPhotosICON0.setPadding(imageSize / 30 + 1, imageSize / 30 + 1, imageSize / 30 + 1, imageSize / 30 + 1);
		imgbtnPhotosICON1.setLayoutParams(llParamsIMG);
		imgbtnPhotosICON1BG.setLayoutParams(rlParamsIMG);
		imgbtnPhotosICON2.setLayoutParams(rlParamsIMG);
		imgbtnPhotosICON2.setPadding(imageSize / 30 + 1, imageSize / 30 + 1, imageSize / 30 + 1, imageSize / 30 + 1);
		imgbtnPhotosICON2BG.setLayoutParams(rlParamsIMG);
		imgbtnPhotosICON3.setLayoutParams(rlParamsIMG);
		imgbtnPhotosICON3.setPadding(imageSize / 30 + 1, imageSize / 30 + 1, imageSize / 30 + 1, imageSize / 30 + 1);
		imgbtnPhotosICON3BG.setLayoutParams(rlParamsIMG);				
	}

	/**
	 * Zero means no check icon: the view is hidden with INVISIBLE, which keeps its place in the
	 * layout, and no resource is loaded.
	 */
	public void setImageC(int resId)
	{
		if(resId != 0)
		{
			imgbtnCheckICON.setVisibility(View.VISIBLE);			
			imgbtnCheckICON.setImageResource(resId);
		}
		else
		{
			imgbtnCheckICON.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A zero id leaves the view as it is, neither hidden nor animated; a non-zero id shows the
	 * icon and plays the same fade-and-shrink as the inner photo with the same 600 ms delay, so
	 * both land together.
	 */
	public void setImage0(int resId)
	{
		if(resId != 0)
		{
			imgbtnPhotosICON0.setVisibility(View.VISIBLE);
			imgbtnPhotosICON0.setImageResource(resId);				
			AlphaAnimation alphaAnimation0 = new AlphaAnimation(0.0f, 1.0f);
			// Scales from 1.2 to 1.0 around the view's own centre (0.5, 0.5 relative to self), so
			// the icon settles inward as it fades in.
			ScaleAnimation scaleAnimation0 = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			alphaAnimation0.setDuration(500);
			alphaAnimation0.setStartOffset(600);
			scaleAnimation0.setDuration(500);
			scaleAnimation0.setStartOffset(600);
			// true makes both animations share the set's interpolator.
			AnimationSet animationSet0 = new AnimationSet(true);
			animationSet0.addAnimation(alphaAnimation0);
			animationSet0.addAnimation(scaleAnimation0);
			imgbtnPhotosICON0.startAnimation(animationSet0);
		}
	}
		
	/**
	 * Unlike the other layers, a null bitmap does not skip the update: it falls back to a fixed
	 * placeholder drawable and still animates.
	 */
	public void setImage1(Bitmap bmp)
	{		
		if(bmp != null)
		{
			imgbtnPhotosICON1.setImageBitmap(bmp);
		}		
		else
		{
			imgbtnPhotosICON1.setImageResource(R.drawable.sandisk_photo);
		}
		AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
		ScaleAnimation scaleAnimation1 = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		alphaAnimation1.setDuration(500);
		alphaAnimation1.setStartOffset(600);
		scaleAnimation1.setDuration(500);
		scaleAnimation1.setStartOffset(600);
		AnimationSet animationSet1 = new AnimationSet(true);	
		animationSet1.addAnimation(alphaAnimation1);
		animationSet1.addAnimation(scaleAnimation1);
		imgbtnPhotosICON1.startAnimation(animationSet1);
		// The same AnimationSet drives the photo and its background layer, so both start and run
		// in step.
		imgbtnPhotosICON1BG.startAnimation(animationSet1);
	}
	
	/**
	 * A null bitmap leaves layer 2 untouched; otherwise both of its views are made visible before
	 * animating so the fade is seen.
	 */
	public void setImage2(Bitmap bmp)
	{		
		if(bmp != null)
		{				
			imgbtnPhotosICON2.setVisibility(View.VISIBLE);
			imgbtnPhotosICON2BG.setVisibility(View.VISIBLE);
			imgbtnPhotosICON2.setImageBitmap(bmp);
			AlphaAnimation alphaAnimation2 = new AlphaAnimation(0.0f, 1.0f);
			ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			alphaAnimation2.setDuration(500);
			// A 300 ms delay places this layer between layer 3 (no delay) and layer 1 (600 ms).
			alphaAnimation2.setStartOffset(300);
			scaleAnimation2.setDuration(500);
			scaleAnimation2.setStartOffset(300);
			AnimationSet animationSet2 = new AnimationSet(true);	
			animationSet2.addAnimation(alphaAnimation2);
			animationSet2.addAnimation(scaleAnimation2);
			imgbtnPhotosICON2.startAnimation(animationSet2);
			imgbtnPhotosICON2BG.startAnimation(animationSet2);
		}
	}	
	
	/**
	 * Layer 3 animates with no delay, so it is the first layer to appear when several are filled
	 * together; a null bitmap leaves it unchanged.
	 */
	public void setImage3(Bitmap bmp)
	{		
		if(bmp != null)
		{				
			imgbtnPhotosICON3.setVisibility(View.VISIBLE);
			imgbtnPhotosICON3BG.setVisibility(View.VISIBLE);
			imgbtnPhotosICON3.setImageBitmap(bmp);
			AlphaAnimation alphaAnimation3 = new AlphaAnimation(0.0f, 1.0f);
			ScaleAnimation scaleAnimation3 = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			alphaAnimation3.setDuration(500);
			alphaAnimation3.setStartOffset(0);
			scaleAnimation3.setDuration(500);
			scaleAnimation3.setStartOffset(0);
			AnimationSet animationSet3 = new AnimationSet(true);	
			animationSet3.addAnimation(alphaAnimation3);
			animationSet3.addAnimation(scaleAnimation3);
			imgbtnPhotosICON3.startAnimation(animationSet3);
			imgbtnPhotosICON3BG.startAnimation(animationSet3);
		}
	}		
}
