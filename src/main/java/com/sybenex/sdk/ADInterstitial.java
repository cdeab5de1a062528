/*
 * Static entry points for an interstitial ad, with the shared flag Utils.INTERSTITIAL_AD_PRESNT as
 * their state. The constructor stores the context in the static mcontext field and clears
 * loadListener, so it must run before the static methods and before any listener is set.
 * loadInterstitialAd sets the flag to 1, starts the request, and polls the flag once a second on a
 * Handler until it reads 2, then calls the listener. showInterstitialAd launches InterstitialAD
 * only when internet is present and the flag is 2, and resets the flag to 0.
 */
package com.sybenex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.util.Log;

import com.sybenex.sdk.networkcall.OfferInterstitialNetworkCall;
import com.sybenex.sdk.utils.Utils;

@SuppressLint("ValidFragment")
public class ADInterstitial extends DialogFragment {

	static Context mcontext;
	static Runnable runnable = null;

	/**
	 * Static, so one listener is shared by every instance, and constructing a new ADInterstitial
	 * clears it.
	 */
	public static onLoadInterstitialAd loadListener;
	
	public interface onLoadInterstitialAd {
		public void onInterstitialLoaded();
	}
	
	/**
	 * Call this after the constructor; otherwise initInterstitialView overwrites the listener with
	 * null.
	 */
	public void setLoadInterstitialAdListener(onLoadInterstitialAd mloadListener) {
		loadListener = mloadListener;
	}
	
	public ADInterstitial(Context context) {
		 mcontext = context;
		 initInterstitialView(context);
	}
	 
	public ADInterstitial(Context context, AttributeSet attrs) {
		mcontext = context;
		initInterstitialView(context);
	}
	
	private void initInterstitialView(Context mcontext) {
		
		//SET NULL TO PREVENT FROM PREVIOUS LISTNER
		loadListener = null;
		
		// Check internet connectivity
		Utils.isInternetPresent(mcontext);		
		Utils.getUserCountry(mcontext);
		Utils.getInterstitialSize();
	
	}

	public static void loadInterstitialAd() {
	
		// 1 is set before the load starts, so a failure's 0 is not overwritten
		Utils.INTERSTITIAL_AD_PRESNT = 1;

		OfferInterstitialNetworkCall.getOfferData(mcontext);
		
		// A Handler built with no Looper binds to the calling thread's looper, so this method must
		// be called on a thread that has one, such as the main thread.
		final Handler handler = new Handler();
		runnable = new Runnable() {
			
			@Override
			public void run() {
				
				if (Utils.INTERSTITIAL_AD_PRESNT == 2) {
					// WHEN AD LOADED THEN CALL LISTNER
					if (loadListener != null) {
						loadListener.onInterstitialLoaded();
					}
					
					handler.removeCallbacks(runnable);
					runnable = null;
				} else {
					// Any flag value other than 2, including 0, schedules another check one second
					// later with the same runnable.
					handler.postDelayed(runnable, 1000);					
				}
			}
		};
			
		// A delay of 0 still runs the first check on a later pass of the looper, not inside this
		// call.
		handler.postDelayed(runnable, 0);
	
	}

	public static void showInterstitialAd() {
		
		if (Utils.isInternetPresent(mcontext)) {
						
				if(Utils.INTERSTITIAL_AD_PRESNT == 2) {
					// Resetting to 0 before the launch means a second show call logs the not-found
					// message until another load reaches 2.
					Utils.INTERSTITIAL_AD_PRESNT = 0;
					
					Intent intent = new Intent(mcontext, InterstitialAD.class);
					mcontext.startActivity(intent);
					
					showLog(mcontext.getString(R.string.load_ad_interstitial_show), mcontext.getString(R.string.load_ad_interstitial_show_dis));
				} else {
					if (Utils.INTERSTITIAL_AD_PRESNT == 1) {
						// data loading	
						showLog(mcontext.getString(R.string.error_load), mcontext.getString(R.string.error_loading));
					} else {
					// data not found
						showLog(mcontext.getString(R.string.error_load), mcontext.getString(R.string.error_load_dis));
					}
				}
				
		} else {
			// internet not connected
			showLog(mcontext.getString(R.string.error_internet), mcontext.getString(R.string.error_internet_dis));
		}
	}
	

	private static void showLog(String tag, String message) {
		Log.e(tag, message);
	}
	
	
}
