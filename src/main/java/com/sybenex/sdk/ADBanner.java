/*
 * A WebView that shows banner ad HTML. Each construction turns on JavaScript and wide-viewport
 * settings and registers itself in Utils.adBannerView. It then reads the shared
 * Utils.loadScreenBanner flag: at 0 it starts OfferBannerNetworkCall.getOfferData and sets the
 * flag to 1, and at 2 it renders the HTML in Utils.jsString directly. Links tapped inside the page
 * are passed to an ACTION_VIEW intent instead of loading in the banner.
 */
package com.sybenex.sdk;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.sybenex.sdk.networkcall.OfferBannerNetworkCall;
import com.sybenex.sdk.utils.Utils;

@SuppressLint("SetJavaScriptEnabled")
public class ADBanner extends WebView {

	public ADBanner(Context context) {
		super(context);
		init(context);
	}

	public ADBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	WebSettings mWebSettings;
	Context context;
	View.OnClickListener _wrappedOnClickListener;
	static RelativeLayout myView;

	private void init(Context mcontext) {
		context = mcontext;
		mWebSettings = this.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setUseWideViewPort(true);
		
		// Routing every URL load through myWebClient keeps the banner page in place when a link is
		// tapped.
		setWebViewClient(new myWebClient());
		
		// Check internet connectivity
		Utils.isInternetPresent(mcontext);
		Utils.getUserCountry(mcontext);
		Utils.getBannerSize();
		
		// A static slot, so each new ADBanner replaces the previous one as the instance other code
		// reaches.
		Utils.adBannerView = ADBanner.this;
		
		if (Utils.loadScreenBanner == 0) {
			if (Utils.loadScreenBanner == 1) {
			} else {
				showLog(mcontext.getString(R.string.load_ad_banner), mcontext.getString(R.string.load_ad_banner_dis));

				OfferBannerNetworkCall
						.getOfferData(mcontext);
				// Once the flag is 1, later ADBanner constructions neither start a request nor
				// load HTML until the flag changes to 0 or 2.
				Utils.loadScreenBanner = 1;
			}
		} else if (Utils.loadScreenBanner == 2) {
			
			// At flag 2 the HTML already held in Utils.jsString is rendered with no new request.
			loadData(Utils.jsString, "text/html", "UTF-8");
		}
	}
	
	private static void showLog(String tag, String message) {
		Log.e(tag, message);
	}

	public class myWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				showLog("ADBanner", "No app opens " + url);
			}

			// Returning true tells the WebView the URL was handled, even when no app matched the
			// intent.
			return true;
		}
	}

}
