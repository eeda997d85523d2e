/*
 * Builds an animated variant of the photo stack that adds a background behind the center photo, a
 * location badge and a check box. The constructor inflates the icon layout and looks up all nine
 * children; setImageSize sizes the container, and the image setters fill slots and start a fade-in
 * that shrinks each layer to full size. Top, bottom and center animations start 0, 300 and 600 ms
 * after their calls, so if all three are set together the layers appear in that order. Unlike the
 * plain stack, a null top or bottom bitmap changes nothing, and the center always gets an image.
 */
package com.valtalix.scotti.component.stackview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.valtalix.scotti.R;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.util.Random;

/** 
 * This is the overrride class for the layout for displaying
 * * Photo stack.
 */

public class PhotoStackViewICON extends RelativeLayout {

	/**
	 * Used by setImageCenter to decode its fallback resource.
	 */
	private Context mContext;
	private RelativeLayout rlayout_photo;
	private PhotoStackViewTopBG photo_stack_top_bg;
	private PhotoStackViewTop photo_stack_top;
	private PhotoStackViewBottomBG photo_stack_bottom_bg;
	private PhotoStackViewBottom photo_stack_bottom;
	private PhotoStackViewCenterBG photo_stack_center_bg;
	private PhotoStackViewCenter photo_stack_center;
	private PhotoStackViewLocation photo_stack_location;
	private PhotoStackViewCheck photo_stack_check;
	
	public PhotoStackViewICON(Context context) {
        this(context, null);
    }
	
	@SuppressLint("NewApi")
	public PhotoStackViewICON(final Context context, AttributeSet attrs) {
        super(context, attrs);
    	mContext = context;
        LayoutInflater adapter = LayoutInflater.from(context);
        // Attached to this view so the lookups below find the children; every id must exist in the
        // layout with the cast type.
        adapter.inflate(R.layout.stack_photo_view_icon, this, true);
    	
        rlayout_photo = (RelativeLayout) findViewById(R.id.rlayout_photo);
        photo_stack_top_bg = (PhotoStackViewTopBG) findViewById(R.id.photo_stack_top_bg);
        photo_stack_top = (PhotoStackViewTop) findViewById(R.id.photo_stack_top);    
        photo_stack_bottom_bg = (PhotoStackViewBottomBG) findViewById(R.id.photo_stack_bottom_bg);
        photo_stack_bottom = (PhotoStackViewBottom) findViewById(R.id.photo_stack_bottom);
        photo_stack_center_bg = (PhotoStackViewCenterBG) findViewById(R.id.photo_stack_center_bg);
        photo_stack_center = (PhotoStackViewCenter) findViewById(R.id.photo_stack_center);
        photo_stack_location = (PhotoStackViewLocation) findViewById(R.id.photo_stack_location);
        photo_stack_check = (PhotoStackViewCheck) findViewById(R.id.photo_stack_check);
    }
	
    public void setImageSize(Context context, int imageSize)
	{
		android.widget.RelativeLayout.LayoutParams rlParamsIMG = 
				new android.widget.RelativeLayout.LayoutParams(imageSize, imageSize);
		// Centered square container of imageSize pixels, the same sizing as the plain stack.
		rlParamsIMG.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlayout_photo.setLayoutParams(rlParamsIMG);
	}
    
    public void setImageCheckVisible(boolean isVisible) {
    	// INVISIBLE keeps the check box's layout space, so hiding it does not shift the other
    	// views.
    	if (isVisible)
    		photo_stack_check.setVisibility(View.VISIBLE);
    	else
    		photo_stack_check.setVisibility(View.INVISIBLE);
    }
    
    public void setImageCheck(boolean isCheck)
	{   	
        // Only swaps the drawable; visibility is set separately by setImageCheckVisible.
        if (isCheck) {
        	photo_stack_check.setImageResource(R.drawable.sandisk_checkbox_checked);
        }
        else {
        	photo_stack_check.setImageResource(R.drawable.sandisk_checkbox_normal);
        }
	}
    
    public void setImageLocation(boolean isNimbus)
	{   	
        // Chooses one of two badge drawables by the flag.
        if (isNimbus) {
        	photo_stack_location.setImageResource(R.drawable.sandisk_nimbus);
        }
        else {
        	photo_stack_location.setImageResource(R.drawable.sandisk_mobile);
        }
	}
    
    public void setImageCenter(Bitmap bmp)
	{   	
        if (bmp != null) {
        	photo_stack_center.setImageBitmap(bmp);
        }
        else{
        	// Without a bitmap, fall back to a randomly chosen thumbnail resource
        	Random rand = new Random();
        	// nextInt(60) gives 0 to 59 and nextInt(80) gives 0 to 79; their decimal strings are
        	// joined, so 7 and 42 give "742", and ThumbnailUtil turns that string into a resource
        	// id.
        	int random =  ThumbnailUtil.getResourceID(String.valueOf(rand.nextInt(60)) + String.valueOf(rand.nextInt(80)));
        	photo_stack_center.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), random));
        }
        
        // Runs whether or not bmp was null: the image fades in from transparent while shrinking
        // from 120 percent to full size about its own center (pivot type 1 is relative to the view
        // itself, at 0.5).
        AlphaAnimation alphaAnimation = new AlphaAnimation((float)0, (float)1);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, 1, 0.5f, 1, 0.5f);
        alphaAnimation.setDuration(500);
        // The 600 ms offset puts the center layer after the bottom (300 ms) and top (0 ms) layers.
        alphaAnimation.setStartOffset(600);
        scaleAnimation.setDuration(500);
        scaleAnimation.setStartOffset(600);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        // One set object drives both the photo and its background, so they move in step.
        photo_stack_center.startAnimation(animationSet);
        photo_stack_center_bg.startAnimation(animationSet);
	}
    
    public void setImageBottom(Bitmap bmp)
	{   	
        // A null bitmap leaves both views and their visibility untouched, so an earlier image
        // stays shown.
        if (bmp != null) {
        	photo_stack_bottom.setVisibility(View.VISIBLE);
    		photo_stack_bottom_bg.setVisibility(View.VISIBLE);
        	photo_stack_bottom.setImageBitmap(bmp);
        	
        	AlphaAnimation alphaAnimation = new AlphaAnimation((float)0, (float)1);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, 1, 0.5f, 1, 0.5f);
            alphaAnimation.setDuration(500);
            // The 300 ms offset places the bottom layer between the top and center layers.
            alphaAnimation.setStartOffset(300);
            scaleAnimation.setDuration(500);
            scaleAnimation.setStartOffset(300);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);
            photo_stack_bottom.startAnimation(animationSet);
            photo_stack_bottom_bg.startAnimation(animationSet);
        }
	}
 
    public void setImageTop(Bitmap bmp)
	{   	
        if (bmp != null) {
        	photo_stack_top.setVisibility(View.VISIBLE);
    		photo_stack_top_bg.setVisibility(View.VISIBLE);
        	photo_stack_top.setImageBitmap(bmp);
        	
        	AlphaAnimation alphaAnimation = new AlphaAnimation((float)0, (float)1);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, 1, 0.5f, 1, 0.5f);
            alphaAnimation.setDuration(500);
            // Zero offset: the top layer animates first.
            alphaAnimation.setStartOffset(0);
            scaleAnimation.setDuration(500);
            scaleAnimation.setStartOffset(0);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);
            photo_stack_top.startAnimation(animationSet);
            photo_stack_top_bg.startAnimation(animationSet);
        }
	}
	
	
}
