/*
 * Builds a three-layer thumbnail stack by inflating the stack_video_view layout into itself and
 * keeping references to its container and its top, centre and bottom image views. Callers size the
 * stack with setImageSize and then pass a bitmap to each layer. The centre layer always shows an
 * image and falls back to an app-wide default thumbnail, while the top and bottom layers are
 * removed from layout when given null.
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

public class VideoStackView extends RelativeLayout{

	private Context mContext;
	private RelativeLayout rlayout_video;
	private VideoStackViewTop video_stack_top;
	private VideoStackViewBottom video_stack_bottom;
	private VideoStackViewCenter video_stack_center;
	
	public VideoStackView(Context context) {
		// Delegates so that every construction path inflates the layout and looks up the children.
		this(context, null);
	}

	@SuppressLint("NewApi")
	public VideoStackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.stack_video_view, this,
				true);
		// These casts need views with these ids and types in the inflated layout; a missing id
		// leaves the field null and the setters below would then fail.
		rlayout_video = (RelativeLayout) findViewById(R.id.rlayout_video);
		video_stack_top = (VideoStackViewTop) findViewById(R.id.video_stack_top);
		video_stack_bottom = (VideoStackViewBottom) findViewById(R.id.video_stack_bottom);
		video_stack_center = (VideoStackViewCenter) findViewById(R.id.video_stack_center);
	}
	
	public void setImageSize(Context context, int imageSize) {
		// Makes the inner container a square of imageSize pixels, centred in this view.
		LayoutParams rlParamsIMG = new LayoutParams(imageSize, imageSize);
		rlParamsIMG.addRule(CENTER_IN_PARENT);
		rlayout_video.setLayoutParams(rlParamsIMG);
	}
	
	public void setImageCenter(Bitmap bmp){
		if(bmp != null){
			video_stack_center.setImageBitmap(bmp);
			video_stack_center.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}else{
			// With no bitmap, this decodes the resource that ThumbnailUtil maps from the
			// application's thumbnailID_Video value; the cast needs the application context to be
			// a GlobalVariable.
			video_stack_center.setImageBitmap(BitmapFactory
					.decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(((GlobalVariable)mContext.getApplicationContext()).thumbnailID_Video)));
			video_stack_center.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
	
	public void setImageBottom(Bitmap bmp){
		if(bmp != null){
			video_stack_bottom.setVisibility(View.VISIBLE);
			video_stack_bottom.setImageBitmap(bmp);
		}else{
			// GONE rather than INVISIBLE, so an empty layer takes no layout space.
			video_stack_bottom.setVisibility(View.GONE);
		}
	}
	
	public void setImageTop(Bitmap bmp){
		if(bmp != null){
			video_stack_top.setVisibility(View.VISIBLE);
			video_stack_top.setImageBitmap(bmp);
		}else{
			video_stack_top.setVisibility(View.GONE);
		}
	}
}
