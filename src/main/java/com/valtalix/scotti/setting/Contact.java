/*
 * Shows the transfer-contacts settings page: one row opens ImportContact, another opens
 * ExportContact, and a now-playing bar follows "AudioIsPlaying" broadcasts. onCreate binds views
 * and listeners and opens an analytics session; onResume reopens it and onPause closes it,
 * uploading each time. onResume closes the page while DiscoveryUtil reports a refresh; otherwise
 * it registers the receiver that onPause removes. The receiver sets the bar's visibility and
 * passes the track to setNowPlayingView, which looks up artwork by MD5 and redraws only while
 * isUpdateNowPlayingICON is set.
 */
package com.valtalix.scotti.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.io.File;
import java.util.Random;

public class Contact extends Activity {
	private Context mContext;
	private ImageView imgbtnBackLeft;
	private TextView txtTitle;
	private RelativeLayout rlayoutImport;
	private RelativeLayout rlayoutExport;
	private LinearLayout llayoutNowPlaying;
	private ImageView imgNowplaying;
	private TextView txtSongName;
	private TextView txtArtistName;
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	/**
	 * True means the next broadcast redraws the bar. It is cleared once real artwork is shown, and
	 * set again when a broadcast's track path differs from nowPlayingMusicItem's.
	 */
	private boolean isUpdateNowPlayingICON = true;
	private boolean IsAudioPlaying = false;
	/**
	 * Last track drawn in the bar; onReceive reads only its path, to spot a track change.
	 */
	private MusicItem nowPlayingMusicItem = new MusicItem();
	
	private LocalyticsSession localyticsSession;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_contact);
		
		findView();		
		setListener();
		
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("Transfer Contacts");
		// The device MAC address is attached as the customer id only while NimbusAPI reports a
		// connection.
		if(NimbusAPI.mNimbusConnectFlag){
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
		// The analytics session below is reopened in both branches, because onPause closes it in
		// both.
		if(DiscoveryUtil.isRunRefresh()){
			closeActivity();
		}
		else{
			registerReceiver();
		}
		
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		unregisterReceiver();
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onBackPressed() {
		// The key and the header back controls both end here, so the caller gets RESULT_OK either
		// way.
		setResult(RESULT_OK);
		closeActivity();
	}
	
	private void closeActivity(){
		finish();
		// The zoom pair must follow finish() directly to replace the default exit transition.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	//Broadcast Receiver Part:
	private void registerReceiver() {
    	// A fresh receiver is made on each resume; onPause nulls the reference, so each register
    	// pairs with one unregister.
    	mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
    	IntentFilter filter = new IntentFilter();
        filter.addAction("AudioIsPlaying");
        mContext.registerReceiver(mReceiverAudioIsPlaying, filter);
    }
    
    private void unregisterReceiver() {
    	// Registration only happens in onResume when no refresh runs, so only a receiver that was
    	// registered is unregistered.
    	if(mReceiverAudioIsPlaying != null){
    		mContext.unregisterReceiver(mReceiverAudioIsPlaying);
    		mReceiverAudioIsPlaying = null;
    	}
    }
    
    public class AudioIsPlayingReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			// A missing extra reads as false and hides the bar.
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
			
			if(IsAudioPlaying){
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");
				if(musicItem != null){
					// A new path re-arms the redraw. A repeat of the same path after artwork was
					// shown leaves the bar, texts included, as it is.
					if(!musicItem.getPath().equals(nowPlayingMusicItem.getPath())){
						isUpdateNowPlayingICON = true;
					}
					setNowPlayingView(musicItem);
				}
				
				// The bar is made visible even when no track is attached, keeping its last
				// contents.
				if(llayoutNowPlaying.getVisibility() == View.GONE)
					llayoutNowPlaying.setVisibility(View.VISIBLE);
			}
			else{
				if(llayoutNowPlaying.getVisibility() == View.VISIBLE)
					llayoutNowPlaying.setVisibility(View.GONE);
			}
		}
    }
    
    /**
     * Tries the shared MusicUtil.mIcons cache by MD5, then a non-empty saved picture file decoded
     * from disk; otherwise it calls MusicUtil.loadNowPlayingICON and reads nothing back. Without a
     * bitmap, a random placeholder is drawn and the flag stays true, so each later broadcast tries
     * again. Example: no cache entry and no file → placeholder now; once the cache holds the MD5,
     * a later broadcast shows the real art and clears the flag.
     */
    private void setNowPlayingView(MusicItem item){
    	if(isUpdateNowPlayingICON){
    		Bitmap bmpPreview = null;
        	if(MusicUtil.mIcons.isEmpty() || MusicUtil.mIcons.get(item.getMD5()) == null){
        		if(FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())){
            		File file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
            		if(file != null  && file.length() > 0) {
        				bmpPreview = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
            		}
            	}
            	else{
            		MusicUtil.loadNowPlayingICON(mContext, item);
            	}
        	}
        	else{
        		bmpPreview = MusicUtil.mIcons.get(item.getMD5());
        	}
        	
        	if(bmpPreview != null){
        		imgNowplaying.setImageBitmap(bmpPreview);
        		imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
        		isUpdateNowPlayingICON = false;
        	}
        	else{
        		// nextInt(48) yields an index from 0 to 47 for ThumbnailUtil.getResourceID.
        		Random rand = new Random();
        		imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(
        				mContext.getResources(),
        				ThumbnailUtil.getResourceID(rand.nextInt(48))));
        		imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	}
        	
        	txtSongName.setText(item.getTitle());
			txtArtistName.setText(item.getArtist());
        	// Kept for the path comparison in onReceive.
        	nowPlayingMusicItem = item;
    	}
    }
    
    private void setListener(){
		// The back arrow and the title both act as back; the bar opens the play screen.
		imgbtnBackLeft.setOnClickListener(imgbtn_Handler);
		txtTitle.setOnClickListener(imgbtn_Handler);
		rlayoutImport.setOnClickListener(imgbtn_Handler);
		rlayoutExport.setOnClickListener(imgbtn_Handler);
		
		llayoutNowPlaying.setOnClickListener(imgbtn_Handler);
    }
    
    private void findView(){
    	// mContext is assigned here, so findView has to run before registerReceiver or any
    	// navigation uses it.
    	mContext = this;
    	
    	imgbtnBackLeft = (ImageView)findViewById(R.id.imgbtnBackLeft);
    	txtTitle = (TextView)findViewById(R.id.txtTitle);
    	rlayoutImport = (RelativeLayout)findViewById(R.id.rlayoutImport);
    	rlayoutExport = (RelativeLayout)findViewById(R.id.rlayoutExport);
    	llayoutNowPlaying = (LinearLayout)findViewById(R.id.llayout_NowPlaying);
    	imgNowplaying = (ImageView)findViewById(R.id.img_Nowplaying);
		txtSongName = (TextView)findViewById(R.id.txt_SongName);
		txtArtistName = (TextView)findViewById(R.id.txt_ArtistName);
    }
    
    private View.OnClickListener imgbtn_Handler = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.imgbtnBackLeft:
			case R.id.txtTitle:
				onBackPressed();
				break;
			case R.id.rlayoutExport:
				gotoExportContact();
				break;
			case R.id.rlayoutImport:
				gotoImportContact();
				break;
			case R.id.llayout_NowPlaying:
				gotoPlayScreen();
				break;
			default:
				break;
			}
		}
    };
    
    private void gotoPlayScreen(){
    // Tagged in analytics before the play screen is opened.
    localyticsSession.tagScreen("Individual Song");
    	MusicUtil.gotoPlayScreen(mContext,false,0,null);
    	overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }
    
    private void gotoImportContact(){
    	Intent intent = new Intent();
		// This page is not finished, so it stays underneath the import screen and shows again on
		// return.
		intent.setClass(mContext, ImportContact.class);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }
    
    private void gotoExportContact(){
    	Intent intent = new Intent();
		// Opened the same way as import, with this page kept underneath.
		intent.setClass(mContext, ExportContact.class);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }
    
    
}
