/*
 * Getting-started help, opened from HelpMain: a back control and a web view showing the help
 * page, built from the help section strings.
 */
package com.valtalix.scotti.help;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.valtalix.scotti.R;

public class HelpMainWebKit extends Activity {

	// Title and text of each section of the page, in page order.
	private static final int[][] HELP_SECTIONS = {
			{ R.string.help_overview, R.string.help_overview_text },
			{ R.string.help_connectingnimbus, R.string.help_connectingnimbus_text },
			{ R.string.help_enjoyandshare, R.string.help_enjoyandshare_text },
			{ R.string.help_usingsettings, R.string.help_usingsettings_text },
			{ R.string.help_troubleshooting, R.string.help_troubleshooting_text } };

	private Context mContext;

	private LinearLayout llayout_leftback;
	private WebView webviewHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_main_webview);

		findView();
		setListener();
		initialize();
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	private void closeActivity() {
		finish();
		// Must follow finish() so the zoom animation applies to this exit, as in HelpMain.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	private void findView() {
		mContext = this;

		llayout_leftback = (LinearLayout) findViewById(R.id.llayout_leftback);
		webviewHelp = (WebView) findViewById(R.id.webviewHelp);
	}

	private void setListener() {
		llayout_leftback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Builds the help page, one heading and paragraph per section, and loads it.
	 */
	private void initialize() {
		StringBuilder html = new StringBuilder();
		html.append("<html><body>");
		for (int i = 0; i < HELP_SECTIONS.length; i++) {
			html.append("<h3>").append(TextUtils.htmlEncode(mContext.getString(HELP_SECTIONS[i][0]))).append("</h3>");
			html.append("<p>").append(TextUtils.htmlEncode(mContext.getString(HELP_SECTIONS[i][1]))).append("</p>");
		}
		html.append("</body></html>");

		webviewHelp.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
	}
}
