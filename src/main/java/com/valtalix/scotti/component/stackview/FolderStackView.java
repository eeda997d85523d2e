/*
 * Compound view that inflates the folder stack layout and keeps its square container and center
 * image. setImageSize resizes and centers that container; setImageCenter either shows the given
 * bitmap or hides the center image.
 */
package com.valtalix.scotti.component.stackview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.valtalix.scotti.R;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.util.Random;

public class FolderStackView extends RelativeLayout
{
	/**
	 * Kept to reach resources when decoding the fallback image.
	 */
	private Context mContext;
	private RelativeLayout rlayout_folder;
	private FolderStackViewCenter folder_stack_center;
	
	public FolderStackView(Context context) 
	{  
	    this(context, null);  
	}  
	  
	@SuppressLint("NewApi") 
	public FolderStackView(Context context, AttributeSet attrs) 
	{  
	    super(context, attrs);  
	    mContext=context;
	    LayoutInflater.from(context).inflate(R.layout.stack_folder_view,this,true);  
	    
	    rlayout_folder=(RelativeLayout)findViewById(R.id.rlayout_folder);
		folder_stack_center=(FolderStackViewCenter)findViewById(R.id.folder_stack_center);
	}  
		
	/**
	 * Replaces the container's layout params with an imageSize-by-imageSize square centered in
	 * this layout.
	 */
	public void setImageSize(Context context,int imageSize) 
	{
		RelativeLayout.LayoutParams rlParamsIMG=new RelativeLayout.LayoutParams(imageSize, imageSize);
		rlParamsIMG.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlayout_folder.setLayoutParams(rlParamsIMG);
	}
	
	public void setImageCenter(Bitmap bmp)
	{
		if(bmp!=null)
		{
			folder_stack_center.setVisibility(View.VISIBLE);
			folder_stack_center.setImageBitmap(bmp);
		}
		else
		{
			// With no bitmap the center is hidden but still given a resource looked up by two
			// concatenated random numbers, 0-59 then 0-79, e.g. 7 and 42 give "742".
			folder_stack_center.setVisibility(View.GONE);
			Random rand = new Random();
			folder_stack_center.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),ThumbnailUtil.getResourceID(String.valueOf(rand.nextInt(60))+String.valueOf(rand.nextInt(80)))));
		}

	}

}
