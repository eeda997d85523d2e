/*
 * Compound view that inflates the photo stack layout: a square container holding a center image
 * plus top and bottom images, each with a background view. setImageCenter always leaves a picture
 * in the center, falling back to the thumbnail named by the application's GlobalVariable;
 * setImageTop and setImageBottom show or hide their image and background together.
 */
package com.valtalix.scotti.component.stackview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtalix.scotti.R;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.util.ThumbnailUtil;

public class PhotoHomeStackView extends RelativeLayout
{
															  
	/**
	 * Used for resources and the application context when decoding the fallback center image.
	 */
	private Context mContext;
	private RelativeLayout rlayout_photo;
	private PhotoStackViewTopBG photo_stack_top_bg;
	private PhotoStackViewTop photo_stack_top;
    private PhotoStackViewBottomBG photo_stack_bottom_bg;
	private PhotoStackViewBottom photo_stack_bottom;
	private PhotoStackViewCenter photo_stack_center;
	
	public PhotoHomeStackView(Context context) 
	{  
	    this(context, null);  
	}  
	  
	@SuppressLint("NewApi") 
	public PhotoHomeStackView(Context context, AttributeSet attrs) 
	{  
	    super(context, attrs);  
	    mContext=context;
	    LayoutInflater.from(context).inflate(R.layout.stack_photo_view,this,true);  
	    
	    rlayout_photo=(RelativeLayout)findViewById(R.id.rlayout_photo);
		photo_stack_top_bg=(PhotoStackViewTopBG)findViewById(R.id.photo_stack_top_bg);
		photo_stack_top=(PhotoStackViewTop)findViewById(R.id.photo_stack_top);
		photo_stack_bottom_bg=(PhotoStackViewBottomBG)findViewById(R.id.photo_stack_bottom_bg);
		photo_stack_bottom=(PhotoStackViewBottom)findViewById(R.id.photo_stack_bottom);
		photo_stack_center=(PhotoStackViewCenter)findViewById(R.id.photo_stack_center);
	}  
		
	/**
	 * Replaces the container's layout params with an imageSize-by-imageSize square centered in
	 * this layout.
	 */
	public void setImageSize(Context context,int imageSize) 
	{
		RelativeLayout.LayoutParams rlParamsIMG=new RelativeLayout.LayoutParams(imageSize, imageSize);
		rlParamsIMG.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlayout_photo.setLayoutParams(rlParamsIMG);
	}
	
	public void setImageCenter(Bitmap bmp)
	{
		if(bmp!=null)
		{
			photo_stack_center.setImageBitmap(bmp);
			photo_stack_center.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else
		{
			// Requires the application context to be a GlobalVariable; its thumbnailID_Photo is
			// turned into a resource id and decoded.
			photo_stack_center.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),ThumbnailUtil.getResourceID(((GlobalVariable)mContext.getApplicationContext()).thumbnailID_Photo)));
			photo_stack_center.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
	
	/**
	 * Null hides the image and its background with GONE, freeing their layout space; the hidden
	 * image keeps its previous bitmap.
	 */
	public void setImageBottom(Bitmap bmp)
	{
		if(bmp!=null)
		{
			photo_stack_bottom.setVisibility(View.VISIBLE);
			photo_stack_bottom_bg.setVisibility(View.VISIBLE);
			photo_stack_bottom.setImageBitmap(bmp);
		}
		else
		{
			photo_stack_bottom.setVisibility(View.GONE);
			photo_stack_bottom_bg.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same rule as setImageBottom, applied to the top image and its background.
	 */
	public void setImageTop(Bitmap bmp)
	{
		if(bmp!=null)
		{
			photo_stack_top.setVisibility(View.VISIBLE);
			photo_stack_top_bg.setVisibility(View.VISIBLE);
			photo_stack_top.setImageBitmap(bmp);
		}
		else
		{
			photo_stack_top.setVisibility(View.GONE);
			photo_stack_top_bg.setVisibility(View.GONE);
		}
	}
}
