/*
 * Help screen offering a back row, a getting-started page opened in HelpMainWebKit, and an
 * online-support link opened through ACTION_VIEW. Its lifecycle ties Nimbus event broadcasts to
 * visibility. onResume starts them and points the shared DialogAlert and DiscoveryUtil helpers at
 * this activity, and onPause stops them. Each visible period opens and closes an analytics
 * session. If a discovery refresh is running when the screen resumes, the screen closes instead.
 */
package com.valtalix.scotti.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;

public class HelpMain extends Activity {

	private Context mContext;

	private LinearLayout llayout_leftback;
	private TextView textGettingStarted;
	private TextView textOnlineSupport;

	private LocalyticsSession localyticsSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_main);

		// findView must come first because it sets mContext and the views that setListener wires
		// up; onResume also casts mContext's application context.
		findView();
		setListener();

		// Localytics Tag -----------------------------------------------------
		localyticsSession = new LocalyticsSession(getApplicationContext()); // Context used to access device resources
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session
		localyticsSession.tagScreen("Help");
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}		
		localyticsSession.upload(); // upload any data
		// --------------------------------------------------------------------
	}

	@Override
	protected void onResume() {
		super.onResume();

		// While a discovery refresh runs, the screen finishes rather than taking over the shared
		// helper contexts and starting events.
		if (DiscoveryUtil.isRunRefresh()) {
			closeActivity();
		}
		else {
			((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
			// Re-pointed on every resume, so the helpers use whichever activity is currently
			// visible.
			DialogAlert.setContext(mContext);
			DiscoveryUtil.setContext(mContext);
		}

		// Localytics Tag -----------------------------------------------------
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session
		localyticsSession.upload(); // upload any data
		// --------------------------------------------------------------------
	}

	@Override
	protected void onPause() {
		super.onPause();

		((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();

		// Localytics Tag -----------------------------------------------------
		localyticsSession.close(LocalyticsConstants.getCustomDimension()); // close the session
		localyticsSession.upload(); // upload any data
		// --------------------------------------------------------------------
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK tells the caller the user left by pressing back; the refresh path in onResume
		// closes without setting a result.
		setResult(RESULT_OK);
		closeActivity();
	}

	private void closeActivity() {
		finish();
		// Called right after finish so the zoom animation replaces the default exit transition.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	private void findView() {
		mContext = this;

		llayout_leftback = (LinearLayout) findViewById(R.id.llayout_leftback);
		textGettingStarted = (TextView) findViewById(R.id.textGettingStarted);
		textOnlineSupport = (TextView) findViewById(R.id.textOnlineSupport);
	}

	private void setListener() {
		llayout_leftback.setOnClickListener(text_Handler);
		textGettingStarted.setOnClickListener(text_Handler);
		textOnlineSupport.setOnClickListener(text_Handler);
	}

	/**
	 * One listener serves all three views and dispatches on view id. The back row goes through
	 * onBackPressed so it sets the same result.
	 */
	private View.OnClickListener text_Handler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.llayout_leftback:
				onBackPressed();
				break;

			case R.id.textGettingStarted:
				gotoGettingStarted();
				break;

			case R.id.textOnlineSupport:
				// Tags a separate screen name before handing the support address, read from
				// help_online_path, to whatever app handles ACTION_VIEW.
				localyticsSession.tagScreen("Help - Online Support");
				Uri uri = Uri.parse(getString(R.string.help_online_path));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Unlike closeActivity, this keeps the help screen on the back stack beneath the
	 * getting-started page.
	 */
	private void gotoGettingStarted() {
		Intent intent = new Intent();
		intent.setClass(HelpMain.this, HelpMainWebKit.class);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

}
