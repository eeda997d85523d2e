/*
 * Shows a logo layout, then picks the next screen from a boolean "isFirstIn" in the private
 * preferences file "first_pref". If that flag is stored as false, a message opens SplashScreen at
 * once; if it is true or unset, WelcomeScreen opens after 1000 ms. Control runs through mHandler:
 * init posts a message, handleMessage dispatches on its code, and each go method starts the
 * target, finishes this activity and sets a transition. onStop cancels pending messages and
 * onRestart calls init again.
 */
package com.valtalix.scotti.welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;

public class LogoScreen extends Activity {
	 private static final String SHAREDPREFERENCES_NAME = "first_pref";  
	    private static final int GO_SPLASH = 1000;  //进入SPLASH界面的Message变量
	    private static final int GO_WELCOME = 1001; //进入WELCOME界面的Message变量  
	    /** 
	     * 延迟1000毫秒  
	     */  
	    private static final long SPLASH_DELAY_MILLIS = 1000;  
	    
	    boolean isFirstIn = false; //是否第一次运行的标记
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.logoscreen);
	        init();   
	    }
	    
	    /**
	     * Removing all messages with a null token drops both pending jumps, so a stopped screen
	     * cannot launch the next activity in the background.
	     */
	    @Override
	    protected void onStop() {
	        super.onStop();
	        // 离开界面时取消尚未执行的跳转
	        mHandler.removeCallbacksAndMessages(null);
	    }
	    
	    /**
	     * onCreate does not run on restart, and onStop already cleared the queue, so the jump must
	     * be posted again here.
	     */
	    @Override
	    protected void onRestart() {
	        super.onRestart();
	        // 返回界面时重新安排跳转
	        init();
	    }
	    
	    private void init(){
	        //读取SharedPreferences中需要的数据
	        //使用SharedPreferences来记录程序是否第一次运行
	    	SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);  
	    	
	        //取得相应的值，如果没有该值，说明还未写入，用true作为默认值
	        isFirstIn = preferences.getBoolean("isFirstIn", true);
	        
	        //判断程序几次运行，如果是第一次运行的话，则启动WelcomeScreen
	        if (!isFirstIn) {
	            //不延迟，直接跳转到SplashScreen
	            
	        	mHandler.sendEmptyMessageDelayed(GO_SPLASH, 0 );
	        	
	        } else { //延迟1秒后跳转到WelcomeScreen
	        	
	        	// The default of true sends a fresh install here.
	        	mHandler.sendEmptyMessageDelayed(GO_WELCOME, SPLASH_DELAY_MILLIS);
	        	
	         }
	    }
	    private void goSplash(){   
	    	Intent intent = new Intent(this, SplashScreen.class);  
	    	  
	    	this.startActivity(intent);  
	    	  
	    	// Finishing keeps the logo off the back stack, so Back does not return to it.
	    	LogoScreen.this.finish();  
	    	  
	    	overridePendingTransition(R.anim.sappear, R.anim.sdisappear);  //执行动画      
	    }
	    
	    private void goWelcome(){    
	    	Intent intent = new Intent(LogoScreen.this, WelcomeScreen.class);  
	    	  
	    	Bundle bundle = new Bundle();  
	    	bundle.putBoolean("isFirstRun", true);  
	    	  
	    	intent.putExtras(bundle);  
	    	  
	    	this.startActivity(intent);  
	    	  
	        LogoScreen.this.finish();  
	        
	        overridePendingTransition(R.anim.appear, R.anim.disappear); //执行动画
	    }
	    
	     /**
	      * This field is initialised before onCreate, so init always finds a handler, and it runs
	      * messages on the thread that built the activity.
	      */
	     private Handler mHandler = new Handler() {   
	        @Override   
	        public void handleMessage(Message msg) {    
	            switch (msg.what) {  
	            case GO_SPLASH:  
	            	goSplash();   
	                break;  
	            case GO_WELCOME:   
	                goWelcome();   
	                break;   
	            }   
	            super.handleMessage(msg);   
	        }  
	        };    
}
