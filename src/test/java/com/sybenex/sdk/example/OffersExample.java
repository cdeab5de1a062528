/*
 * One Robolectric test runs a host app's use of the SDK against OffersApiStandIn, filled from
 * offers-sample.json, and prints what each step yields instead of asserting it. run gives the SDK
 * its API address, key and affiliate id through static Utils fields, and gives the device
 * phone-state permission and a network country. It then shows a banner, an interstitial and the
 * offer wall in that order, and last sends a GET and a POST through PrintingTask. The server is
 * stopped in finally, so a failing wait still stops it.
 */
package com.sybenex.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlara.customizedad.http.HttpClientFactory;
import com.evlara.customizedad.http.HttpRequestTask;
import com.evlara.customizedad.http.RequestListener;
import com.evlara.customizedad.http.RequestParams;
import com.sybenex.sdk.ADBanner;
import com.sybenex.sdk.ADInterstitial;
import com.sybenex.sdk.ADOfferWall;
import com.sybenex.sdk.InterstitialAD;
import com.sybenex.sdk.OfferWallAD;
import com.sybenex.sdk.R;
import com.sybenex.sdk.getset.TempOfferWallGetSet;
import com.sybenex.sdk.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import offersapi.OffersApiStandIn;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.sybenex.sdk.HostDevice.waitFor;

/**
 * The library's example: a host app's use of the banner, the interstitial, the offer wall and an
 * HttpRequestTask, against the offers API stand-in and its sample data.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersExample {

    @Test
    public void run() throws Exception {
        // A relative resource name is looked up beside the class, so offers-sample.json is read
        // from package offersapi.
        OffersApiStandIn api = new OffersApiStandIn(new String(
                OffersApiStandIn.class.getResourceAsStream("offers-sample.json").readAllBytes(), StandardCharsets.UTF_8));
        try {
            // The host app's settings.
            Utils.API_URL = api.apiUrl();
            // Set before any ad object is made below.
            Utils.API_KEY = "example-key";
            // The aff_id that the tests expect in every tracking link.
            Utils.AFFILIATE_ID = "7";

            // The device's part.
            Application app = RuntimeEnvironment.getApplication();
            // TelephonyManager reports country codes in lower case, hence us.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            showBanner(activity);
            showInterstitial(activity);
            showOfferWall(activity);
            runRequests(activity, api);
        } finally {
            api.stop();
        }
    }

    private void showBanner(Activity activity) throws Exception {
        // ADBanner is a web view here. Its Robolectric shadow's getLastLoadData holds the last
        // HTML passed to loadData.
        ADBanner banner = new ADBanner(activity);
        activity.setContentView(banner);
        waitFor("the banner", () -> Utils.loadScreenBanner == 2);
        System.out.println("Banner HTML: " + shadowOf(banner).getLastLoadData().data);
    }

    private void showInterstitial(Activity activity) throws Exception {
        ADInterstitial interstitial = new ADInterstitial(activity);
        // The listener shows the interstitial as soon as it reports loaded, so the host makes no
        // second call.
        interstitial.setLoadInterstitialAdListener(new ADInterstitial.onLoadInterstitialAd() {
            @Override
            public void onInterstitialLoaded() {
                System.out.println("Interstitial loaded");
                ADInterstitial.showInterstitialAd();
            }
        });
        ADInterstitial.loadInterstitialAd();
        // peekNextStartedActivity leaves the intent queued for getNextStartedActivity below.
        // Robolectric only records the start, so the screen is built from the intent here.
        waitFor("the interstitial", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        InterstitialAD screen = Robolectric.buildActivity(InterstitialAD.class, intent).setup().get();
        ImageView icon = screen.findViewById(R.id.img_land_icon);
        // The icon is filled in after the screen is built, so the wait lasts until it holds a
        // bitmap.
        waitFor("the interstitial's icon", () -> icon.getDrawable() instanceof BitmapDrawable);
        System.out.println("Interstitial name: " + ((TextView) screen.findViewById(R.id.txt_land_appname)).getText());
        System.out.println("Interstitial description: " + ((TextView) screen.findViewById(R.id.txt_land_appdiscp)).getText());
        System.out.println("Interstitial icon has an image: " + (icon.getDrawable() instanceof BitmapDrawable));
    }

    private void showOfferWall(Activity activity) throws Exception {
        ADOfferWall offerWall = new ADOfferWall(activity);
        ADOfferWall.setadcategoryfilterid(ADOfferWall.Adfilter.Insent);
        offerWall.setLoadOfferWallAdListener(new ADOfferWall.onLoadOffreWallAd() {
            @Override
            public void onOfferWallLoaded() {
                System.out.println("Offer wall loaded, category filter " + ADOfferWall.getadcategoryfilterid());
                ADOfferWall.showOfferWall();
            }
        });
        ADOfferWall.loadOfferWall();
        waitFor("the offer wall", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        OfferWallAD wall = Robolectric.buildActivity(OfferWallAD.class, intent).setup().get();
        ListView list = wall.findViewById(R.id.list_offerwall);
        waitFor("the first page", () -> !Utils.loadMore);
        printRows("Offer wall rows", list);

        // Read before the selection so the wait below can tell that the adapter has grown.
        int rows = list.getAdapter().getCount();
        // Selecting the last row should make the wall fetch the next page.
        list.setSelection(rows - 1);
        waitFor("the next page", () -> list.getAdapter().getCount() > rows && Utils.OFFERWALL_AD_PRESNT == 2);
        printRows("Offer wall rows after the next page", list);
    }

    /**
     * Items that are not TempOfferWallGetSet are skipped.
     */
    private void printRows(String title, ListView list) {
        System.out.println(title + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof TempOfferWallGetSet) {
                TempOfferWallGetSet offer = (TempOfferWallGetSet) row;
                System.out.println("  " + offer.getOffer_name() + "| " + offer.getOffer_category() + " | " + offer.getOffer_size());
            }
        }
    }

    private void runRequests(Activity activity, OffersApiStandIn api) {
        // The server answers offer 1's tracking link with a 302 to /preview/1. The redirect
        // callback should print that address, and the body should be the preview page, which is
        // offer 1's name.
        RequestParams get = new RequestParams(api.url("/aff_c?offer_id=1&aff_id=7"));
        // run is called directly, on the test thread.
        new PrintingTask(activity, get).run();

        // A form POST to the API address asking for offer 2's thumbnail. The server returns an
        // entry only if offer 2 has thumbnail true.
        RequestParams post = new RequestParams(api.apiUrl());
        post.setFormParams(Arrays.asList(new BasicNameValuePair("Target", "Affiliate_Offer"),
                new BasicNameValuePair("Method", "getThumbnail"), new BasicNameValuePair("ids[]", "2")));
        new PrintingTask(activity, post).run();
    }

    /** A host's request task: prints the response and what its listener and redirect callback are told. */
    static class PrintingTask extends HttpRequestTask implements RequestListener {

        /**
         * super stores the activity and params. A request with no form params is printed as GET,
         * any other as POST. The inherited client is then replaced by one built on the inherited
         * context with a redirect callback.
         */
        PrintingTask(Activity activity, RequestParams params) {
            super(activity, params);
            System.out.println("Request: " + (params.getFormParams() == null ? "GET " : "POST ") + params.getUrl());
            client = HttpClientFactory.createClient(context, location -> System.out.println("  redirected to " + location));
            setListener(this);
        }

        @Override
        protected void onResponse(HttpResponse response) {
            try {
                // Reading the entity can throw, and the error is printed in place of the body.
                System.out.println("  body: " + EntityUtils.toString(response.getEntity()));
            } catch (Exception e) {
                System.out.println("  body not read: " + e);
            }
        }

        @Override
        public long getTimeout() {
            return 5000;
        }

        public void setResponseTime(long responseTime) {
            System.out.println("  response time: " + responseTime + " ms");
        }

        public void setStatusCode(int statusCode) {
            System.out.println("  status: " + statusCode);
        }

        public void setReasonPhrase(String reasonPhrase) {
            System.out.println("  reason: " + reasonPhrase);
        }

        /**
         * Answers true to header recording. The header setters below print whatever arrays they
         * receive.
         */
        public boolean isHeaderRecordEnabled() {
            return true;
        }

        public void setRequestHeaders(Header[] headers) {
            System.out.println("  request headers: " + Arrays.toString(headers));
        }

        public void setResponseHeaders(Header[] headers) {
            System.out.println("  response headers: " + Arrays.toString(headers));
        }

        public void setErrorCode(int errorCode) {
            System.out.println("  error code: " + errorCode);
        }

        public void setException(Exception exception) {
            System.out.println("  exception: " + exception);
        }

        public void setTotalTime(long totalTime) {
            System.out.println("  total time: " + totalTime + " ms");
        }
    }
}
