/*
 * The welcome tour: a few pages to swipe or step through with "Next". On a first run (extra
 * isFirstRun true, from LogoScreen) its end records that the first run is over and opens the
 * splash screen; opened from the settings it just closes.
 */
package com.valtalix.scotti.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;

import java.util.ArrayList;

public class WelcomeScreen extends Activity {

	// The same preferences file and key that LogoScreen reads.
	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	private static final int[] PAGE_LAYOUTS = { R.layout.welcome_new_zero, R.layout.welcome_new_one,
			R.layout.welcome_new_two, R.layout.welcome_new_three };

	private Context mContext;

	private ViewPager viewpager;
	private TextView txt_Next;
	private TextView txt_Close;

	private ArrayList<View> mPages = new ArrayList<View>();
	private boolean isFirstRun = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcomescreen);

		findView();
		setListener();
		initialize();
	}

	private void findView() {
		mContext = this;

		viewpager = (ViewPager) findViewById(R.id.viewpager);
		txt_Next = (TextView) findViewById(R.id.txt_Next);
		txt_Close = (TextView) findViewById(R.id.txt_Close);
	}

	private void setListener() {
		txt_Next.setOnClickListener(text_Handler);
		txt_Close.setOnClickListener(text_Handler);

		viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateButtons(position);
			}
		});
	}

	private void initialize() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			isFirstRun = bundle.getBoolean("isFirstRun", false);
		}

		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (int i = 0; i < PAGE_LAYOUTS.length; i++) {
			mPages.add(inflater.inflate(PAGE_LAYOUTS[i], null));
		}

		viewpager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mPages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mPages.get(position));
				return mPages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});

		updateButtons(0);
	}

	/**
	 * "Next" is shown on every page but the last; "Close" ends the tour on any page.
	 */
	private void updateButtons(int position) {
		if (position < mPages.size() - 1) {
			txt_Next.setVisibility(View.VISIBLE);
		} else {
			txt_Next.setVisibility(View.INVISIBLE);
		}
	}

	private View.OnClickListener text_Handler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_Next:
				if (viewpager.getCurrentItem() < mPages.size() - 1) {
					viewpager.setCurrentItem(viewpager.getCurrentItem() + 1);
				} else {
					closeWelcome();
				}
				break;

			case R.id.txt_Close:
				closeWelcome();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Ends the tour. After a first run the flag LogoScreen reads is stored as false, so later
	 * launches go straight to the splash screen, which is opened now.
	 */
	private void closeWelcome() {
		if (isFirstRun) {
			SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isFirstIn", false);
			editor.commit();

			Intent intent = new Intent(WelcomeScreen.this, SplashScreen.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.sappear, R.anim.sdisappear);
		} else {
			finish();
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}
}
