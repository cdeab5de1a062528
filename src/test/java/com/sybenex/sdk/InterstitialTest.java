/*
 * Tests ADInterstitial with the offers API server. The cases cover loading through the listener or
 * the status static, and showing InterstitialAD with what its screen displays and does on clicks.
 * They also cover a broken offer list, random offer choice and the messages logged when nothing
 * can be shown. Each test starts from a reset SDK with two US offers and a fresh Activity.
 */
package com.sybenex.sdk;

import static com.sybenex.sdk.HostDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sybenex.sdk.utils.Utils;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import offersapi.OffersApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private OffersApiStandIn api;
    private Activity activity;
    /**
     * Set by the load listener; cleared by hand before each repeated load.
     */
    private boolean loaded;

    @Before
    public void setUp() throws Exception {
        // Offer 3's name carries a country tag and a size after the title, and its description
        // holds HTML and line breaks.
        api = HostDevice.start("{'offers': [{'id': '3', 'name': 'Tap Racer [US]*13 MB', 'countries': ['US'],"
                + " 'categories': ['4'], 'thumbnail': true, 'description': 'Race <b>fast</b><br/>Win cups</br>Terms apply'},"
                + " {'id': '4', 'name': 'Word Garden', 'countries': ['US'], 'categories': ['4']}]}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    private void load() {
        ADInterstitial interstitial = new ADInterstitial(activity);
        interstitial.setLoadInterstitialAdListener(() -> loaded = true);
        // The load is started statically once the instance and its listener exist.
        ADInterstitial.loadInterstitialAd();
    }

    @Test
    public void interstitialLoadsAndShowsTheOffer() throws Exception {
        load();
        waitFor("the listener", () -> loaded);
        // Showing starts InterstitialAD from the activity.
        ADInterstitial.showInterstitialAd();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialAD.class.getName(), intent.getComponent().getClassName());

        InterstitialAD screen = Robolectric.buildActivity(InterstitialAD.class, intent).setup().get();
        // The name is cut at the bracket, keeping the space before it.
        assertEquals("Tap Racer ", ((TextView) screen.findViewById(R.id.txt_land_appname)).getText().toString());
        // The description loses its tags and stops at the first break.
        assertEquals("Race fast", ((TextView) screen.findViewById(R.id.txt_land_appdiscp)).getText().toString());
        ImageView icon = screen.findViewById(R.id.img_land_icon);
        // The icon arrives later, from the offer's thumbnail.
        waitFor("the icon", () -> icon.getDrawable() instanceof BitmapDrawable);

        screen.findViewById(R.id.btn_land_install).performClick();
        assertEquals("http://tracking.adnetwork.example/aff_c?offer_id=3&aff_id=7",
                shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.lin_inter_provider).performClick();
        // The provider strip opens Utils.adProviderURL; the cancel button finishes the screen.
        assertEquals(Utils.adProviderURL, shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.img_cancel_view).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAdLoadsWithoutAListenerOrTheDeviceId() throws Exception {
        // As on Android 10 and later, the device keeps its id from the app.
        shadowOf(HostDevice.app().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        new ADInterstitial(activity);
        ADInterstitial.loadInterstitialAd();
        // With no listener, the test waits for INTERSTITIAL_AD_PRESNT to reach 2.
        waitFor("the ad", () -> Utils.INTERSTITIAL_AD_PRESNT == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ADInterstitial.showInterstitialAd();
        assertEquals(InterstitialAD.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBrokenOfferListIsDroppedAndAskedForAgainAfterTheRefreshInterval() throws Exception {
        HttpServer broken = HostDevice.serve(exchange -> HostDevice.answer(exchange, 200,
                "{'response': {'data': {'1': {'Offer': {'id': '1', 'name': 'Gem Rush [US]', 'description': 'Gems'}}, '2': {}}}}"));
        // Offer 2's entry is empty, so the whole list is expected to be dropped.
        Utils.API_URL = HostDevice.url(broken, "/");
        ShadowLog.clear();
        load();
        HostDevice.assertDroppedAndAskedForAgain(Utils.offerInterstitialGetSet);
        broken.stop(0);
    }

    @Test
    public void eachLoadPicksAnyOffer() throws Exception {
        // start makes a new server, so the one from setUp is stopped first.
        api.stop();
        api = HostDevice.start("{'offers': [{'id': '1', 'name': 'Gem Rush [US]', 'countries': ['US'], 'categories': ['4'],"
                + " 'thumbnail': true}, {'id': '2', 'name': 'Word Garden [US]', 'countries': ['US'], 'categories': ['4'],"
                + " 'thumbnail': true}]}");
        Set<String> shown = new HashSet<>();
        // Up to 30 loads until both names are seen. If picks are even, one name is missed with
        // chance (1/2)^29, under 2 in 10^9.
        for (int i = 0; i < 30 && shown.size() < 2; i++) {
            loaded = false;
            load();
            waitFor("interstitial " + i, () -> loaded);
            shown.add(Utils.CURRENT_INTERSTITIAL_APP_NAME);
        }
        assertEquals(2, shown.size());
    }

    @Test
    public void showLogsWhyNothingIsShown() throws Exception {
        // Cleared so the log indexes below count only this test's messages.
        ShadowLog.clear();
        new ADInterstitial(activity);
        ADInterstitial.showInterstitialAd();
        assertEquals("No ad is loaded: load one first.", ShadowLog.getLogsForTag("Ad not shown").get(0).msg);

        load();
        // Shown right after load, before the background fetch can finish.
        ADInterstitial.showInterstitialAd();
        assertEquals("The ad is still loading.", ShadowLog.getLogsForTag("Ad not shown").get(1).msg);
        waitFor("the listener", () -> loaded);

        // With no network, load sets the status back to 0, and show logs the missing connection
        // and starts nothing.
        HostDevice.disconnect();
        load();
        assertEquals(0, Utils.INTERSTITIAL_AD_PRESNT);
        ADInterstitial.showInterstitialAd();
        assertEquals("No internet connection is available.", ShadowLog.getLogsForTag("No internet").get(0).msg);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
