/*
 * Shows the app's About settings page: the installed version name, a row that opens the privacy
 * policy link, a row that opens the Legal screen, and a now-playing bar driven by "AudioIsPlaying"
 * broadcasts. onCreate binds views and listeners, fills in the version, then opens an analytics
 * session; onResume reopens that session and onPause closes it, uploading each time. onResume
 * finishes the page at once while DiscoveryUtil reports a refresh; otherwise it registers the
 * broadcast receiver, which onPause removes. Each broadcast sets the bar's visibility and passes
 * the track to setNowPlayingView, which redraws only while isUpdateNowPlayingICON is set.
 */
package com.valtalix.scotti.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

public class About extends Activity {
	private String TAG = About.class.getSimpleName();
	private Context mContext;
	private ImageView imgbtnBackLeft;
	private TextView txtTitle;
	private RelativeLayout rlayoutPolicy;
	private RelativeLayout rlayoutAPPLegal;
	private LinearLayout llayoutNowPlaying;
	private ImageView imgNowplaying;
	private TextView txtSongName;
	private TextView txtArtistName;
	private TextView txt_Version;
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	/**
	 * Gates setNowPlayingView: true means the next broadcast redraws the bar. It is cleared only
	 * once real artwork is shown, and set again when a broadcast's track path differs from
	 * nowPlayingMusicItem's.
	 */
	private boolean isUpdateNowPlayingICON = true;
	private boolean IsAudioPlaying = false;
	/**
	 * Last track drawn in the bar; onReceive reads only its path, to detect a track change.
	 */
	private MusicItem nowPlayingMusicItem = new MusicItem();
	
	private LocalyticsSession localyticsSession;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about);
		
		findView();		
		setListener();
		
		// Looks up this app's own package; if the lookup fails, the version text keeps its layout
		// value and the page still opens.
		try {
			PackageInfo pInfo;
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			txt_Version.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("About");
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
			SettingMain.flag_Connect_Device = true;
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
		// Both the back key and the header back controls route here, so the caller gets RESULT_OK
		// either way.
		setResult(RESULT_OK);
		closeActivity();
	}
	
	private void closeActivity(){
		finish();
		// The zoom pair must be set right after finish() to replace the default exit transition.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	//Broadcast Receiver Part:
	private void registerReceiver() {
    	// A new receiver is made on each resume; onPause drops the reference, so each register
    	// pairs with exactly one unregister.
    	mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
    	IntentFilter filter = new IntentFilter();
        filter.addAction("AudioIsPlaying");
        mContext.registerReceiver(mReceiverAudioIsPlaying, filter);
    }
    
    private void unregisterReceiver() {
    	// onResume registers only when no refresh is running, so unregister only a receiver
    	// that is actually registered.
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
					// A different path re-arms the redraw. The same path with artwork already
					// shown leaves the whole bar untouched, including its texts.
					if(!musicItem.getPath().equals(nowPlayingMusicItem.getPath())){
						isUpdateNowPlayingICON = true;
					}
					setNowPlayingView(musicItem);
				}
				
				// The bar is shown even when the broadcast carries no track, keeping its previous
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
     * Looks up artwork by the track's MD5: first the shared MusicUtil.mIcons cache, then a saved
     * picture file that exists and is non-empty, decoded from disk; otherwise it calls
     * MusicUtil.loadNowPlayingICON, whose result is not read here. With no bitmap, a random
     * placeholder is drawn and the flag stays set, so the next broadcast retries. Example: cache
     * miss, no file → placeholder, flag still true → the next broadcast for the same path tries
     * again and may show a different placeholder.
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
		// The back arrow and the title both act as back; the now-playing bar opens the play
		// screen.
		imgbtnBackLeft.setOnClickListener(imgbtn_Handler);
		txtTitle.setOnClickListener(imgbtn_Handler);
		rlayoutPolicy.setOnClickListener(imgbtn_Handler);
		rlayoutAPPLegal.setOnClickListener(imgbtn_Handler);
		
		llayoutNowPlaying.setOnClickListener(imgbtn_Handler);
    }
    
    private void findView(){
    	// mContext is set here, so findView must run before anything that uses it, including
    	// registerReceiver in onResume.
    	mContext = this;
    	
    	imgbtnBackLeft = (ImageView)findViewById(R.id.imgbtnBackLeft);
    	txtTitle = (TextView)findViewById(R.id.txtTitle);
    	txt_Version = (TextView)findViewById(R.id.txt_Version);
    	rlayoutPolicy = (RelativeLayout)findViewById(R.id.rlayoutPolicy);
    	rlayoutAPPLegal = (RelativeLayout)findViewById(R.id.rlayoutAPPLegal);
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
			case R.id.rlayoutPolicy:
				localyticsSession.tagScreen("About - Privacy Policy");
				// The policy address comes from a string resource and opens in whatever app
				// handles ACTION_VIEW for it.
				Uri uri = Uri.parse(getString(R.string.setting_about_uri));
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;
			case R.id.rlayoutAPPLegal:
				gotoLegalScreen();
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
    	localyticsSession.tagScreen("Individual Song");
    	// The zoom transition is set right after the MusicUtil call, as in this page's other
    	// navigation.
    	MusicUtil.gotoPlayScreen(mContext,false,0,null);
    	overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }
    
    private void gotoLegalScreen(){
    	Intent intent = new Intent();
		intent.setClass(mContext, Legal.class);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }
}
