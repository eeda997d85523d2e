/*
 * Shows the bundled legal text in a WebView and, while the screen is visible, a now-playing bar
 * driven by "AudioIsPlaying" broadcasts. onCreate loads the page, binds views through findView
 * (which also sets mContext, needed by every later step), attaches click handlers and starts a
 * Localytics session. onResume registers AudioIsPlayingReceiver unless a discovery refresh is
 * running, in which case the screen closes; onPause unregisters it, so broadcasts only update the
 * bar while the activity is in the foreground. The receiver decides whether the bar is shown, and
 * setNowPlayingView fills it, reloading artwork only when isUpdateNowPlayingICON is set.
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
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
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

public class Legal extends Activity{
	/*---------------------------------------------------------------------
	|  Findview															  |
	|									            					  |
	---------------------------------------------------------------------*/
	private ImageView imgbtnBackLeft;
	private TextView txtTitle;
	private RelativeLayout rlayoutAPPLegal;
	
	private LinearLayout llayoutNowPlaying;
	private ImageView imgNowplaying;
	private TextView txtSongName;
	private TextView txtArtistName;
	/*---------------------------------------------------------------------
	|  Variable															  |
	|									            					  |
	---------------------------------------------------------------------*/
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	/**
	 * Set when the shown track changes or no real artwork has been found yet; setNowPlayingView
	 * does nothing while it is false, so repeated broadcasts for the same track redraw nothing.
	 */
	private boolean isUpdateNowPlayingICON = true;
	private boolean IsAudioPlaying = false;
	
	/**
	 * Last track drawn in the bar; the receiver compares paths against it to detect a track
	 * change, and it starts as an empty item rather than null so the first comparison has an
	 * object to call.
	 */
	private MusicItem nowPlayingMusicItem = new MusicItem();
	
	private Context mContext;
	
	private LocalyticsSession localyticsSession;
	/*---------------------------------------------------------------------
	|  LifeCycle															  |
	|									            					  |
	---------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_legal);
		
		WebView webView = (WebView) findViewById(R.id.webLegal);
		WebSettings webSetting = webView.getSettings();
		webSetting.setBuiltInZoomControls(true);
		webSetting.setJavaScriptEnabled(true);

		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to another app; the nested class only defers to the default behavior.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("file:///android_asset/EULA.html");

		findView();
		setListener();
		
		//Localytics
		localyticsSession = new LocalyticsSession(getApplicationContext());
		// The session is opened with the app's custom dimensions before tagging, and the customer
		// id is set only while NimbusAPI reports a connection.
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("About - Legal");
		if(NimbusAPI.mNimbusConnectFlag)
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		localyticsSession.upload();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// While a discovery refresh is running, the screen closes and no receiver is registered.
		// unregisterReceiver only unregisters a receiver that is currently registered.
		if(!DiscoveryUtil.isRunRefresh()){
			SettingMain.flag_Connect_Device = true;
			registerReceiver();
		}else{
			closeActivity();
		}
		
		// The session is reopened on every resume and closed in onPause, so each foreground period
		// is paired.
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Runs on every pause so the receiver never stays registered past the visible period.
		unregisterReceiver();
		
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() 
	{
		closeActivity();
	}
	/*---------------------------------------------------------------------
	|  Activity															  |
	|									            					  |
	---------------------------------------------------------------------*/
	private void closeActivity(){
		Legal.this.finish();
		// Called right after finish so the zoom animation replaces the default exit transition;
		// back presses and the header controls all close through here.
		Legal.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		return ;
	}
	/*---------------------------------------------------------------------
	|  Receiver															  |
	|									            					  |
	---------------------------------------------------------------------*/	
	/********** registerReceiver() **********/			
	private void registerReceiver(){
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
		IntentFilter filterAudioIsPlaying = new IntentFilter();
		filterAudioIsPlaying.addAction("AudioIsPlaying");
		// Registered through mContext, which findView set to this activity; a new receiver
		// instance is created on each resume.
		mContext.registerReceiver(mReceiverAudioIsPlaying, filterAudioIsPlaying);
	}
	
	/********** unregisterReceiver() **********/
	private void unregisterReceiver(){
		if(mReceiverAudioIsPlaying != null){
			mContext.unregisterReceiver(mReceiverAudioIsPlaying);
			// Cleared so a second call, or a pause with no matching registration, does nothing.
			mReceiverAudioIsPlaying = null;
		}
	}
	
	/********** AudioIsPlayingReceiver **********/
	public class AudioIsPlayingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Bundle bundle = intent.getExtras();
			// The extras carry the playing state and, when playing, a parcelable MUSIC_ITEM.
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
			if(IsAudioPlaying){
				MusicItem musicItem = (MusicItem)bundle.getParcelable("MUSIC_ITEM");
				if(musicItem != null){
					// A different path means a new track, so the artwork must be fetched again
					// even if the previous track's artwork was found.
					if(!(musicItem.getPath().equals(nowPlayingMusicItem.getPath()))){
						isUpdateNowPlayingICON = true;
					}
					setNowPlayingView(musicItem);
				}
				// The bar is shown for any playing broadcast, even one without a MUSIC_ITEM, and
				// hidden as soon as a broadcast reports playback stopped.
				if(llayoutNowPlaying.getVisibility() == View.GONE){
					llayoutNowPlaying.setVisibility(View.VISIBLE);
				}
			}else{
				if(llayoutNowPlaying.getVisibility() == View.VISIBLE){
					llayoutNowPlaying.setVisibility(View.GONE);
				}
			}
		}
	}
	/*---------------------------------------------------------------------
	|  Local Method														  |
	|									            					  |
	---------------------------------------------------------------------*/
	private void setNowPlayingView(MusicItem musicItem){
		if(isUpdateNowPlayingICON){
			Bitmap tmpBitmap = null;
			// Artwork lookup order: the in-memory MusicUtil.mIcons cache keyed by the track's MD5,
			// then a non-empty picture file in external private storage, otherwise a request to
			// MusicUtil.loadNowPlayingICON, whose result is not read here.
			if(!MusicUtil.mIcons.isEmpty() && MusicUtil.mIcons.get(musicItem.getMD5()) != null){
				tmpBitmap = MusicUtil.mIcons.get(musicItem.getMD5());
			}else{
				if(FileManager.hasExternalStoragePrivatePicture(mContext, musicItem.getMD5())){
					File targetFile = FileManager.getExternalStoragePrivatePicture(mContext, musicItem.getMD5());
					if(targetFile != null && targetFile.length() > 0){
						tmpBitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath(), null);
					}
				}else{
					MusicUtil.loadNowPlayingICON(mContext, musicItem);
				}
			}
			
			if(tmpBitmap != null){
				imgNowplaying.setImageBitmap(tmpBitmap);
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Only a real bitmap clears the flag; with a placeholder it stays true, so the
				// next broadcast for the same track tries the cache and the file again.
				isUpdateNowPlayingICON = false;
			}else{
				// No cover yet: show a random placeholder thumbnail
				int DrawableIndex;
				Random rand = new Random();
				// nextInt(48) yields 0 to 47, which is passed to ThumbnailUtil.getResourceID; each
				// retry may pick a different placeholder.
				DrawableIndex = rand.nextInt(48);
				imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(this.mContext.getResources(), ThumbnailUtil.getResourceID(DrawableIndex)));
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			
			txtSongName.setText(musicItem.getTitle());
			txtArtistName.setText(musicItem.getArtist());
			// Title, artist and the remembered item change only inside this branch, that is, only
			// while the icon is being refreshed.
			nowPlayingMusicItem = musicItem;
		}
	}
	/*---------------------------------------------------------------------
	|  Handler 															  |
	|									            					  |
	---------------------------------------------------------------------*/
	private OnClickListener imgbtn_Handler = new OnClickListener(){
		@Override
		public void onClick(View v) 
		{
			// The back arrow and the title both close the screen through onBackPressed; the
			// now-playing bar opens the play screen.
			switch(v.getId())
			{
				case R.id.imgbtnBackLeft:
					onBackPressed();
					break;
				case R.id.txtTitle:
					onBackPressed();
					break;
				case R.id.llayout_NowPlaying:
					gotoPlayScreen();
					break;
			}	
			
			return;
		}};
		
	/*---------------------------------------------------------------------
	|  Set Listener														  |
	|									            					  |
	---------------------------------------------------------------------*/
	private void setListener(){
		imgbtnBackLeft.setOnClickListener(imgbtn_Handler);
		txtTitle.setOnClickListener(imgbtn_Handler);
		rlayoutAPPLegal.setOnClickListener(imgbtn_Handler);
		llayoutNowPlaying.setOnClickListener(imgbtn_Handler);
	}
	
	/*---------------------------------------------------------------------
	|  findview															  |
	|									            					  |
	---------------------------------------------------------------------*/
	private void findView(){		
		mContext = this;
		
		imgbtnBackLeft = (ImageView) findViewById(R.id.imgbtnBackLeft);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		
		rlayoutAPPLegal = (RelativeLayout) findViewById(R.id.rlayoutAPPLegal);
		
		llayoutNowPlaying = (LinearLayout) findViewById(R.id.llayout_NowPlaying);
		imgNowplaying = (ImageView) findViewById(R.id.img_Nowplaying);
		txtSongName = (TextView) findViewById(R.id.txt_SongName);
		txtArtistName = (TextView) findViewById(R.id.txt_ArtistName);
	}

	private void gotoPlayScreen(){
		localyticsSession.tagScreen("Individual Song");
		// Records the screen change in Localytics before leaving, then applies the same zoom
		// transition used when closing.
		MusicUtil.gotoPlayScreen(mContext, false, 0, null);
		this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	/*---------------------------------------------------------------------
	|  Custom class														  |
	|									            					  |
	---------------------------------------------------------------------*/		
	private class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return super.shouldOverrideUrlLoading(view,url);
        }
	}

}
