/*
 * Static entry points for the offer wall, following the same pattern as the interstitial, with
 * Utils.OFFERWALL_AD_PRESNT as the flag. The constructor stores the context in the static mContext
 * field, so it must run first. loadOfferWall resets paging and the shared offer list, starts the
 * request, and polls until the flag is 2 before calling the listener. showOfferWall opens
 * OfferWallAD only when the flag is 2. A category filter code in Utils.adfilter is set through the
 * Adfilter enum.
 */
package com.sybenex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.util.Log;

import com.sybenex.sdk.networkcall.OfferWallNetworkCall;
import com.sybenex.sdk.utils.Utils;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class ADOfferWall extends DialogFragment {

	static Context mContext;
	static Runnable runnable = null;

	public static onLoadOffreWallAd loadOffreWall;

	public interface onLoadOffreWallAd {
		public void onOfferWallLoaded();
	}

	/**
	 * Unlike ADInterstitial, the constructor here does not clear the listener, so it survives a
	 * new instance.
	 */
	public void setLoadOfferWallAdListener(onLoadOffreWallAd mLoadOffreWall) {
		loadOffreWall = mLoadOffreWall;
	}

	public ADOfferWall(Context context) {
		mContext = context;
		initOfferWallView(context);
	}

	public ADOfferWall(Context context, AttributeSet attrs) {
		mContext = context;
		initOfferWallView(context);
	}

	private void initOfferWallView(Context mcontext) {

		// Check internet connectivity
		Utils.isInternetPresent(mcontext);
		Utils.getUserCountry(mcontext);
		Utils.getInterstitialSize();
	}

	/**
	 * Maps Insent to "10" and NonInsent to "12". A null argument matches neither branch and leaves
	 * Utils.adfilter unchanged.
	 */
	public static void setadcategoryfilterid(Adfilter adfilter) {

		if (adfilter == Adfilter.Insent) {
			Utils.adfilter = "10";
		} else if (adfilter == Adfilter.NonInsent) {
			Utils.adfilter = "12";
		}
	}

	/**
	 * Returns whatever code was last stored, or Utils' initial value if setadcategoryfilterid was
	 * never called.
	 */
	public static String getadcategoryfilterid() {
		return Utils.adfilter;
	}

	public static enum Adfilter {
		Insent, NonInsent
	}

	public static void loadOfferWall() {

		// Restarting at page 1 with a new empty list makes each load start from scratch;
		// OfferWallAD increments Utils.PAGE for later pages.
		Utils.PAGE = 1;
		Utils.tempOfferWallGetSet = new ArrayList<>();
		// OFFERWALL_AD_PRESNT: 1 means loading, 2 means loaded, 0 means shown or none. It is set
		// before the load starts, so a failure's 0 is not overwritten. The runnable polls every
		// 1000 ms until it sees 2.
		Utils.OFFERWALL_AD_PRESNT = 1;
		OfferWallNetworkCall.getOfferData(mContext);

		// Logged immediately after the request is started, before polling sees the flag reach 2.
		Log.e("AdOfferWall", "Size : " + Utils.tempOfferWallGetSet.size());
		final Handler handler = new Handler();
		runnable = new Runnable() {

			@Override
			public void run() {

				if (Utils.OFFERWALL_AD_PRESNT == 2) {
					// WHEN AD LOADED THEN CALL LISTNER
					if (loadOffreWall != null) {
						loadOffreWall.onOfferWallLoaded();
					}

					handler.removeCallbacks(runnable);
					runnable = null;
				} else {
					// Any value other than 2, including 0, schedules another check one second
					// later.
					handler.postDelayed(runnable, 1000);
				}
			}
		};

		handler.postDelayed(runnable, 0);

	}

	public static void showOfferWall() {

		if (Utils.isInternetPresent(mContext)) {

			if (Utils.OFFERWALL_AD_PRESNT == 2) {
				// Reset to 0 before the launch, so a second call logs the not-found message until
				// the wall is loaded again.
				Utils.OFFERWALL_AD_PRESNT = 0;

				Intent intent = new Intent(mContext, OfferWallAD.class);
				mContext.startActivity(intent);

				showLog(mContext.getString(R.string.load_ad_offerwall_show),
						mContext.getString(R.string.load_ad_offerwall_show_dis));
			} else {
				if (Utils.OFFERWALL_AD_PRESNT == 1) {
					// data loading
					showLog(mContext.getString(R.string.error_load),
							mContext.getString(R.string.error_loading));
				} else {
					// data not found
					showLog(mContext.getString(R.string.error_load),
							mContext.getString(R.string.error_load_dis));
				}
			}

		} else {
			// internet not connected
			showLog(mContext.getString(R.string.error_internet),
					mContext.getString(R.string.error_internet_dis));
		}
	}

	private static void showLog(String tag, String message) {
		Log.e(tag, message);
	}

}
