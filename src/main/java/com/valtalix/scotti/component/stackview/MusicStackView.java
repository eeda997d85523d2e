/*
 * Compound view that inflates the music stack layout with a square container, a center image and
 * top and bottom images each paired with a background view. The center always shows something,
 * falling back to a thumbnail chosen through the application's GlobalVariable; the top and bottom
 * pairs appear only when a bitmap is passed. setImageSize sizes the container.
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

public class MusicStackView extends RelativeLayout
{															  
	/**
	 * Used for resources and the application context in the fallback image.
	 */
	private Context mContext;
	private RelativeLayout rlayout_music;
	private MusicStackViewTopBG music_stack_top_bg;
	private MusicStackViewTop music_stack_top;
    private MusicStackViewBottomBG music_stack_bottom_bg;
	private MusicStackViewBottom music_stack_bottom;
	private MusicStackViewCenter music_stack_center;
	
	public MusicStackView(Context context) 
	{  
	    this(context, null);  
	}  
	  
	@SuppressLint("NewApi") 
	public MusicStackView(Context context, AttributeSet attrs) 
	{  
	    super(context, attrs);  
	    mContext=context;
	    LayoutInflater.from(context).inflate(R.layout.stack_music_view,this,true);  
	    
	    rlayout_music=(RelativeLayout)findViewById(R.id.rlayout_music);
		music_stack_top_bg=(MusicStackViewTopBG)findViewById(R.id.music_stack_top_bg);
		music_stack_top=(MusicStackViewTop)findViewById(R.id.music_stack_top);
		music_stack_bottom_bg=(MusicStackViewBottomBG)findViewById(R.id.music_stack_bottom_bg);
		music_stack_bottom=(MusicStackViewBottom)findViewById(R.id.music_stack_bottom);
		music_stack_center=(MusicStackViewCenter)findViewById(R.id.music_stack_center);
	}  
		
	/**
	 * Replaces the container's layout params with an imageSize-by-imageSize square centered in
	 * this layout.
	 */
	public void setImageSize(Context context,int imageSize) 
	{
		RelativeLayout.LayoutParams rlParamsIMG=new RelativeLayout.LayoutParams(imageSize, imageSize);
		rlParamsIMG.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlayout_music.setLayoutParams(rlParamsIMG);
	}
	
	public void setImageCenter(Bitmap bmp)
	{
		if(bmp!=null)
		{
			music_stack_center.setImageBitmap(bmp);
			music_stack_center.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else
		{
			// The application context must be a GlobalVariable for this cast; its
			// thumbnailID_Audio is turned into a resource id and decoded.
			music_stack_center.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),ThumbnailUtil.getResourceID(((GlobalVariable)mContext.getApplicationContext()).thumbnailID_Audio)));
			music_stack_center.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
	
	/**
	 * A null bitmap hides the image and its background with GONE, so they take no layout space;
	 * the previously set bitmap stays on the hidden view.
	 */
	public void setImageBottom(Bitmap bmp)
	{
		if(bmp!=null)
		{
			music_stack_bottom.setVisibility(View.VISIBLE);
			music_stack_bottom_bg.setVisibility(View.VISIBLE);
			music_stack_bottom.setImageBitmap(bmp);
		}
		else
		{
			music_stack_bottom.setVisibility(View.GONE);
			music_stack_bottom_bg.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same rule as setImageBottom, for the top image and its background.
	 */
	public void setImageTop(Bitmap bmp)
	{
		if(bmp!=null)
		{
			music_stack_top.setVisibility(View.VISIBLE);
			music_stack_top_bg.setVisibility(View.VISIBLE);
			music_stack_top.setImageBitmap(bmp);
		}
		else
		{
			music_stack_top.setVisibility(View.GONE);
			music_stack_top_bg.setVisibility(View.GONE);
		}
	}
}
