/*
 * Builds a stacked-photo widget by inflating a layout into this RelativeLayout and wiring a tilted
 * top photo, a tilted bottom photo, a center photo and the backgrounds behind the top and bottom
 * ones. Callers size the stack with setImageSize and then fill the center, bottom and top slots;
 * each setter touches only its own views. The bitmap setters for the top and bottom slots also
 * show or hide their layer, so null removes that layer. Every setter relies on the fields the
 * constructor looks up.
 */
package com.valtalix.scotti.component.stackview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtalix.scotti.R;

/**
 * This is the overrride class for the layout for displaying
 * * Photo stack.
 */

public class PhotoStackView extends RelativeLayout {

	/**
	 * Kept so setImageCenter(Bitmap, int) can reach resources to decode its fallback thumbnail.
	 */
	private Context mContext;
	private RelativeLayout rlayout_photo;
	private PhotoStackViewTopBG photo_stack_top_bg;
	private PhotoStackViewTop photo_stack_top;
	private PhotoStackViewBottomBG photo_stack_bottom_bg;
	private PhotoStackViewBottom photo_stack_bottom;
	private PhotoStackViewCenter photo_stack_center;
	
	public PhotoStackView(Context context) {
        this(context, null);
    }
	
	@SuppressLint("NewApi")
	public PhotoStackView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    	mContext = context;
        LayoutInflater adapter = LayoutInflater.from(context);
        // With attachToRoot true the children become children of this view, so the findViewById
        // calls below find them; each cast needs the layout to declare that custom type under that
        // id.
        adapter.inflate(R.layout.stack_photo_view, this, true);

        rlayout_photo = (RelativeLayout) findViewById(R.id.rlayout_photo);
        photo_stack_top_bg = (PhotoStackViewTopBG) findViewById(R.id.photo_stack_top_bg);
        photo_stack_top = (PhotoStackViewTop) findViewById(R.id.photo_stack_top);    
        photo_stack_bottom_bg = (PhotoStackViewBottomBG) findViewById(R.id.photo_stack_bottom_bg);
        photo_stack_bottom = (PhotoStackViewBottom) findViewById(R.id.photo_stack_bottom);
        photo_stack_center = (PhotoStackViewCenter) findViewById(R.id.photo_stack_center);
    }
	
    public void setImageSize(Context context, int imageSize)
	{
		// Replaces the container's layout params with a centered square, e.g. 200 gives 200x200
		// pixels.
		android.widget.RelativeLayout.LayoutParams rlParamsIMG = 
				new android.widget.RelativeLayout.LayoutParams(imageSize, imageSize);
		rlParamsIMG.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlayout_photo.setLayoutParams(rlParamsIMG);
	}
    
    public void setImageCenter(Uri uri)
	{
    	photo_stack_center.setImageURI(uri);
    	// CENTER_CROP fills the view and trims the overflow, unlike the bitmap overload.
    	photo_stack_center.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
	}
    
    public void setImageCenter(int resourceID)
	{
    	photo_stack_center.setImageResource(resourceID);
		photo_stack_center.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
    
    /**
	 * Shows the bitmap, or the given thumbnail resource when the bitmap is null.
	 */
    public void setImageCenter(Bitmap bmp, int thumbID)
	{   	
        // A real bitmap is fitted whole with FIT_CENTER; otherwise the thumbID resource is decoded
        // and shown unscaled with CENTER.
        if (bmp != null) {
        	photo_stack_center.setImageBitmap(bmp);
        	photo_stack_center.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else{
        	photo_stack_center.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), thumbID));
        	photo_stack_center.setScaleType(ImageView.ScaleType.CENTER);
        }
	}
    
 
    public void setImageBottom(Uri uri, boolean isFlag)
	{
    	// The photo and its background are shown first, undoing any GONE left by
    	// setImageBottom(null).
    	photo_stack_bottom.setVisibility(View.VISIBLE);
		photo_stack_bottom_bg.setVisibility(View.VISIBLE);
		photo_stack_bottom.setImageURI(uri);
		
	}
        
    public void setImageBottom(Bitmap bmp)
	{   	
        if (bmp != null) {
        	photo_stack_bottom.setVisibility(View.VISIBLE);
    		photo_stack_bottom_bg.setVisibility(View.VISIBLE);
        	photo_stack_bottom.setImageBitmap(bmp);
        }
        else {
        	// GONE rather than INVISIBLE, so an empty slot takes no layout space and its
        	// background goes with it.
        	photo_stack_bottom.setVisibility(View.GONE);
        	photo_stack_bottom_bg.setVisibility(View.GONE);
        }
	}
 
    public void setImageTop(Uri uri, boolean isFlag)
	{
    	photo_stack_top.setVisibility(View.VISIBLE);
		photo_stack_top_bg.setVisibility(View.VISIBLE);
		photo_stack_top.setImageURI(uri);
		
	}
    
    public void setImageTop(Bitmap bmp)
	{   	
        // The same show/hide rule as setImageBottom(Bitmap): the top photo and its background
        // always change visibility together.
        if (bmp != null) {
        	photo_stack_top.setVisibility(View.VISIBLE);
    		photo_stack_top_bg.setVisibility(View.VISIBLE);
        	photo_stack_top.setImageBitmap(bmp);
        }
        else {
        	photo_stack_top.setVisibility(View.GONE);
        	photo_stack_top_bg.setVisibility(View.GONE);
        }
	}
    
    
}
