/*
 * A password screen that gates entry to the app: the user types a code and confirms with the OK
 * button or the keyboard's Done or Go action, and checkPW compares the text with a fixed constant.
 * On a match it starts SplashScreen and closes itself. On a mismatch it shows a toast and stays
 * open. The typed text is saved to shared preferences in onPause and put back in onResume, so it
 * survives leaving and returning to the screen. A Localytics session is opened and tagged in
 * onCreate, reopened on each resume, and closed and uploaded on each pause.
 */
package com.valtalix.scotti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.toast.ToastMessage;

public class TestLogin extends Activity {
	private String TAG = 			TestLogin.class.getSimpleName();
	/**
	 * Name of the preferences file, and the key inside it, that hold the last text typed into the
	 * password field.
	 */
	private static final String		PREF_TEST_LOGIN ="PREF_TEST_LOGIN";
	private static final String		PREF_TEST_LOGIN_PASSWORD ="PREF_TEST_LOGIN_PASSWORD";
	private final String			 TEST_LOGIN_PASSWORD = "MMM_SANDISK";
	private EditText				edt_Password;
	private Button					btn_OK;
	private Button					btn_Cancel;	
	
	private LocalyticsSession 		localyticsSession;	//Localytics
	private Context					mContext;	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testlogin);
        findView();
        setListener();
        
        //Localytics
        localyticsSession = new LocalyticsSession(this.getApplicationContext());  // Context used to access device resources
        localyticsSession.open();                         // open the session
        localyticsSession.tagScreen("TestLogin");
        localyticsSession.upload();                    // upload the session
    }    
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Runs on every resume, so the field is overwritten with the stored text, or left empty
        // when nothing has been stored yet.
        restorePreferences();
        localyticsSession.open();
    }
    @Override
    protected void onPause() 
    {
        super.onPause();
        // Saving here captures the text whenever the screen leaves the foreground, including just
        // before Cancel or a successful check finishes the activity.
        storePreferences();
        localyticsSession.close();
        localyticsSession.upload();
    }        
	/**
	 * findView
	 */
	private void findView()
	{		
		// findView runs in onCreate before setListener, so mContext and the views are set before
		// any listener can reach checkPW.
		mContext = this;
		edt_Password = (EditText)findViewById(R.id.edt_Password);
		btn_OK = (Button)findViewById(R.id.btn_OK);
		btn_Cancel = (Button)findViewById(R.id.btn_Cancel);
	}
	/**
	 * setListener
	 */
	private void setListener()
	{			
		btn_OK.setOnClickListener(btn_onClick_Listener);
		btn_Cancel.setOnClickListener(btn_onClick_Listener);
		edt_Password.setOnEditorActionListener(edt_OnEditorAction_Listener);
	}
	private View.OnClickListener btn_onClick_Listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// One listener serves both buttons and dispatches on the clicked view's id; any other
			// id is ignored.
			switch (v.getId())
			{
				case R.id.btn_OK:
					checkPW();
					break;
				case R.id.btn_Cancel:
					finish();
					break;	
				default:
					break;
			}
		}
	};	
	private TextView.OnEditorActionListener edt_OnEditorAction_Listener = new TextView.OnEditorActionListener() 
	{
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			// Only Done and Go trigger a check; other editor actions fall through. The keyboard is
			// hidden first so it does not cover the toast or linger over the next screen.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(
									      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edt_Password.getWindowToken(), 0);
				checkPW();
			}
			// Returning false leaves the action unconsumed, so the editor's default handling still
			// runs after the check.
			return false;
		}
	};
    /**
     * RESTORE PREFERENCES
     */
    private void restorePreferences()
    {
    	SharedPreferences settings = getSharedPreferences(PREF_TEST_LOGIN, 0);
    	edt_Password.setText(settings.getString(PREF_TEST_LOGIN_PASSWORD, ""));
    }

    /**
     * STORE PREFERENCES
     */
    private void storePreferences()
    {
		SharedPreferences settings = getSharedPreferences(PREF_TEST_LOGIN, 0);
	    settings.edit().putString(PREF_TEST_LOGIN_PASSWORD, edt_Password.getText().toString()).commit();
    }    
	private void checkPW()
	{
		// Exact, case-sensitive comparison of the whole field text with the constant; surrounding
		// spaces cause a mismatch.
		if(edt_Password.getText().toString().equals(TEST_LOGIN_PASSWORD))
		{
			Intent intent = new Intent(); 
			intent.setClass(mContext, SplashScreen.class);
			startActivity(intent); 
			// finish() removes this screen from the back stack so Back from the splash screen does
			// not return here; the zoom transition set next replaces the default animation for
			// this switch.
			finish(); 
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
		else
			ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.test_password_incorrect));
	}
}
