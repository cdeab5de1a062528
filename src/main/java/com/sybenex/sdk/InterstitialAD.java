/*
 * A title-less activity that shows the interstitial held in the static
 * Utils.CURRENT_INTERSTITIAL_* fields. It displays the app name, the first part of the
 * description, and the icon, and it offers an install button that opens the tracking URL. A
 * provider strip opens Utils.adProviderURL, and the cancel icon finishes the activity. The fields
 * are read only once, in onCreate, so they must be filled before ADInterstitial.showInterstitialAd
 * launches this screen.
 */
package com.sybenex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybenex.sdk.imageloader.ImageLoader;
import com.sybenex.sdk.utils.Utils;

public class InterstitialAD extends Activity {

	static Context mContext;

	TextView txt_land_appname, txt_land_appdiscp;

	ImageView img_land_icon, img_cancel_view;

	Button btn_land_install;
	LinearLayout lin_inter_provider;
	
	ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws once the
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.interstitial_view_land);
		// The application context is stored statically, so holding it does not keep this activity
		// alive.
		mContext = getApplicationContext();

		
		img_cancel_view = findViewById(R.id.img_cancel_view);
		img_cancel_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				finish();
			}
		});
		
		txt_land_appname = findViewById(R.id.txt_land_appname);
		txt_land_appname.setText(Utils.CURRENT_INTERSTITIAL_APP_NAME);

		txt_land_appdiscp = findViewById(R.id.txt_land_appdiscp);

		Log.e("TAG", "add desc : "+ Utils.CURRENT_INTERSTITIAL_APP_DISCRIPTION);
		// A description that starts with "<p>" is never set, and the TextView keeps its layout
		// text. For example, "Fun game<br/>Play now" shows only "Fun game".
		if (!Utils.CURRENT_INTERSTITIAL_APP_DISCRIPTION.startsWith("<p>")) {
			if (Utils.CURRENT_INTERSTITIAL_APP_DISCRIPTION.contains("<br/>")) {
				String adData[] = Utils.CURRENT_INTERSTITIAL_APP_DISCRIPTION.split("<br/>");
				txt_land_appdiscp.setText(Html.fromHtml(adData[0]));
			} else {
				txt_land_appdiscp.setText(Html.fromHtml(Utils.CURRENT_INTERSTITIAL_APP_DISCRIPTION));
			}
		}
		
		img_land_icon = findViewById(R.id.img_land_icon);
		
		// Loads the icon from the URL in Utils.CURRENT_INTERSTITIAL_APP_ICONE into img_land_icon.
		imageLoader=new ImageLoader(getApplicationContext());
		imageLoader.DisplayImage(Utils.CURRENT_INTERSTITIAL_APP_ICONE, img_land_icon);
		

		btn_land_install = findViewById(R.id.btn_land_install);
		btn_land_install.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the tracking URL in whichever installed app handles it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.CURRENT_INTERSTITIAL_TRACKING_URL)));
			}
		});

		lin_inter_provider = findViewById(R.id.lin_inter_provider);
		lin_inter_provider.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.adProviderURL)));
			}
		});

	}


}
