/*
 * Drives ADBanner end to end under Robolectric against the offers API server. The cases cover its
 * first load, reuse by a second banner, the timed refresh, link clicks, a broken offer list and
 * random choice among offers and banners. Progress is watched through Utils statics, with the main
 * looper advanced by hand.
 */
package com.sybenex.sdk;

import static com.sybenex.sdk.HostDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sybenex.sdk.utils.Utils;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import offersapi.OffersApiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private OffersApiStandIn api;

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void bannerShowsTheOfferImageForTheScreenSizeAndRefreshes() throws Exception {
        // Two banner files of one offer; the test expects file 11, the 320 by 50 one, for the test
        // screen.
        api = HostDevice.start("{'offers': [{'id': '1', 'name': 'Gem Rush [US]', 'countries': ['US'],"
                + " 'categories': ['4'], 'files': [{'id': '12', 'type': 'image banner', 'width': 468, 'height': 60},"
                + " {'id': '11', 'type': 'image banner', 'width': 320, 'height': 50}]}]}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ADBanner banner = new ADBanner(activity);
        // The test takes loadScreenBanner reaching 2 as the banner being loaded.
        waitFor("the banner", () -> Utils.loadScreenBanner == 2);
        String html = shadowOf(banner).getLastLoadData().data;
        assertTrue(html, html.contains("<a href=\"http://tracking.adnetwork.example/aff_c?offer_id=1&amp;aff_id=7\" >"
                + "<img src=\"" + api.url("/img/file-11.png") + "\""));

        ADBanner later = new ADBanner(activity);
        // No waitFor here: a second banner must show the same page at once.
        assertEquals(html, shadowOf(later).getLastLoadData().data);

        // Clearing jsString and advancing the looper one refresh interval shows that the refresh
        // rebuilt the page. The page is identical because there is one offer and one fitting
        // banner.
        Utils.jsString = "";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utils.REFRESH_RATE));
        waitFor("the refresh", () -> html.equals(Utils.jsString));

        // A clicked link is handed to the system as an ACTION_VIEW intent rather than loaded in
        // the banner.
        shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://offer.example/page");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://offer.example/page", opened.getDataString());
    }

    @Test
    public void aBrokenOfferListIsDroppedAndAskedForAgainAfterTheRefreshInterval() throws Exception {
        api = HostDevice.start("{'offers': []}");
        // Offer 2's entry is empty, and the test expects the whole reply to be dropped with a
        // parse error.
        HttpServer broken = HostDevice.serve(exchange -> HostDevice.answer(exchange, 200,
                "{'response': {'data': {'1': {'Offer': {'id': '1', 'conversion_cap': '0'}}, '2': {}}}}"));
        // Pointing the API at this server after start replaces the address that start set.
        Utils.API_URL = HostDevice.url(broken, "/");
        ShadowLog.clear();
        new ADBanner(Robolectric.buildActivity(Activity.class).setup().get());
        HostDevice.assertDroppedAndAskedForAgain(Utils.offerBannerGetSet);
        broken.stop(0);
    }

    @Test
    public void eachRefreshPicksAnyOfferAndAnyOfItsBanners() throws Exception {
        api = HostDevice.start("{'offers': [{'id': '1', 'name': 'Gem Rush [US]', 'countries': ['US'], 'categories': ['4'],"
                + " 'files': [{'id': '11', 'type': 'image banner', 'width': 320, 'height': 50},"
                + " {'id': '12', 'type': 'image banner', 'width': 320, 'height': 50}]},"
                + " {'id': '2', 'name': 'Word Garden [US]', 'countries': ['US'], 'categories': ['4'],"
                + " 'files': [{'id': '21', 'type': 'image banner', 'width': 320, 'height': 50},"
                + " {'id': '22', 'type': 'image banner', 'width': 320, 'height': 50}]}]}");
        new ADBanner(Robolectric.buildActivity(Activity.class).setup().get());
        Set<String> shown = new HashSet<>();
        // Up to 60 refreshes, stopping once all four banner URLs are seen. If picks are even, a
        // given one is missed in 60 with chance (3/4)^60, about 3 in 10^8.
        for (int i = 0; i < 60 && shown.size() < 4; i++) {
            waitFor("banner " + i, () -> !Utils.jsString.isEmpty());
            shown.add(Utils.CURRENT_BANNER_URL);
            Utils.jsString = "";
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utils.REFRESH_RATE));
        }
        assertEquals(4, shown.size());
    }
}
