/*
 * Robolectric tests of the offer wall. Each test starts an offers API through HostDevice with its
 * own offers, then drives the static ADOfferWall calls. A load needs a host activity, an
 * ADOfferWall made on it and the category filter, all set before loadOfferWall. showOfferWall
 * starts OfferWallAD through an intent that Robolectric only records, so a test builds that
 * activity from the intent itself. Results are read from the shared Utils fields, the wall's views
 * and the log, and every test assigns api for stopApi to stop.
 */
package com.sybenex.sdk;

import static com.sybenex.sdk.HostDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sybenex.sdk.getset.TempOfferWallGetSet;
import com.sybenex.sdk.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import offersapi.OffersApiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    private OffersApiStandIn api;
    /**
     * Set only by the listener that loadWall attaches, and polled by its wait.
     */
    private boolean loaded;

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * Blocks until the wall's load listener fires, and returns the host activity so a caller can
     * take the intents it starts.
     */
    private Activity loadWall(ADOfferWall.Adfilter filter) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADOfferWall offerWall = new ADOfferWall(activity);
        ADOfferWall.setadcategoryfilterid(filter);
        // Cleared before loading so that the wait ends only for this load.
        loaded = false;
        offerWall.setLoadOfferWallAdListener(() -> loaded = true);
        ADOfferWall.loadOfferWall();
        waitFor("the offer wall", () -> loaded);
        return activity;
    }

    /**
     * Shared offers in list order as name|category|size, e.g. App 20 |APP|20 MB, so a whole result
     * is compared at once.
     */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (TempOfferWallGetSet offer : Utils.tempOfferWallGetSet) {
            rows.add(offer.getOffer_name() + "|" + offer.getOffer_category() + "|" + offer.getOffer_size());
        }
        return rows;
    }

    @Test
    public void wallShowsItsRowsAndAddsTheNextPageAtTheEnd() throws Exception {
        StringBuilder offers = new StringBuilder();
        // Offer i is App i [US]*i MB with category 33. The asserts expect name App i, keeping the
        // space before the bracket, size i MB and category APP.
        for (int i = 1; i <= 20; i++) {
            offers.append(i > 1 ? "," : "").append("{'id': '").append(i).append("', 'name': 'App ").append(i)
                    .append(" [US]*").append(i).append(" MB', 'countries': ['US'], 'categories': ['4', '10', '33'], 'thumbnail': true}");
        }
        api = HostDevice.start("{'offers': [" + offers + "]}");
        Activity activity = loadWall(ADOfferWall.Adfilter.Insent);
        ADOfferWall.showOfferWall();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        OfferWallAD wall = Robolectric.buildActivity(OfferWallAD.class, intent).setup().get();
        ListView list = wall.findViewById(R.id.list_offerwall);
        waitFor("the first rows", () -> list.getChildCount() > 0);
        assertEquals(10, Utils.tempOfferWallGetSet.size());
        assertEquals("App 1 ", ((TextView) list.getChildAt(0).findViewById(R.id.txt_offer_name)).getText().toString());
        assertEquals("1 MB", ((TextView) list.getChildAt(0).findViewById(R.id.txt_offer_size)).getText().toString());

        // Selecting row 9, the last of the ten, is what should make the wall fetch the next page.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The next page's rows join the shared list before they are judged; a touch meanwhile lays
        // the rows out again, and the list must not see the new ones yet.
        for (int i = 0; i < 4000 && Utils.tempOfferWallGetSet.size() == 10; i++) {
            // Up to 4000 sleeps of 5 ms, about 20 seconds, until the list grows past 10.
            Thread.sleep(5);
        }
        list.onTouchModeChanged(true);
        waitFor("the next page", () -> Utils.tempOfferWallGetSet.size() == 20 && !Utils.loadMore);
        // One adapter item more than the 20 offers is expected.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("App 20 |APP|20 MB", rows().get(19));

        list.getChildAt(0).findViewById(R.id.btn_offer_install).performClick();
        // The install click starts from the application, not the wall, so its intent is taken from
        // HostDevice.app()'s shadow.
        String installed = shadowOf(HostDevice.app()).getNextStartedActivity().getDataString();
        assertTrue(installed, installed.matches("http://tracking\\.plumvale\\.example/aff_c\\?offer_id=\\d+&aff_id=7"));
        wall.findViewById(R.id.lin_offerWall_provider).performClick();
        assertEquals(Utils.adProviderURL, shadowOf(wall).getNextStartedActivity().getDataString());
        wall.findViewById(R.id.img_offerWall_close).performClick();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void wallKeepsOffersOfTheFilterCategoryAndFourAndAppOrGame() throws Exception {
        // The replace puts countries ['US'] and thumbnail true into every offer ahead of its
        // categories. Under Insent, offers 1, 2, 3 and 7 are expected: each has 4, 10 and one of
        // 33 or 6. Offer 4 has neither 33 nor 6, offer 5 lacks 4, and offer 6 has 12 in place of
        // 10.
        api = HostDevice.start(("{'offers': ["
                + "{'id': '1', 'name': 'App [US]*12 MB', 'categories': ['4', '10', '33']},"
                + "{'id': '2', 'name': 'Game [US]', 'categories': ['4', '10', '6']},"
                + "{'id': '3', 'name': 'Both*x [US]*7 MB', 'categories': ['4', '10', '33', '6']},"
                + "{'id': '4', 'name': 'Neither [US]', 'categories': ['4', '10']},"
                + "{'id': '5', 'name': 'No four [US]', 'categories': ['10', '33']},"
                + "{'id': '6', 'name': '*Star [US]', 'categories': ['4', '12', '6']},"
                + "{'id': '7', 'name': 'Plain*3 MB', 'categories': ['4', '10', '33']}]}")
                .replace("'categories'", "'countries': ['US'], 'thumbnail': true, 'categories'"));
        // A host need not listen: it may wait for the wall to load, or not set a listener.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ADOfferWall(activity);
        ADOfferWall.setadcategoryfilterid(ADOfferWall.Adfilter.NonInsent);
        ADOfferWall.loadOfferWall();
        // With no listener, the wait watches OFFERWALL_AD_PRESNT, which these tests read as 2 once
        // loaded and 0 after a failure.
        waitFor("the offer wall", () -> Utils.OFFERWALL_AD_PRESNT == 2);
        // Runs a second of main-looper work so nothing posted by the load remains when the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("12", ADOfferWall.getadcategoryfilterid());
        // Only *Star has 4, 12 and 6. Nothing follows its bracket, and 5 MB is expected.
        assertEquals("[*Star |GAME|5 MB]", rows().toString());

        loadWall(ADOfferWall.Adfilter.Insent);
        // These rows replace the first load's, so *Star is gone. Plain*3 MB has no bracket and
        // keeps its whole name, yet still gives 3 MB.
        assertEquals("[App |APP|12 MB, Game |GAME|5 MB, Both*x |APP|7 MB, Plain*3 MB|APP|3 MB]", rows().toString());
    }

    @Test
    public void wallWithoutAFirstPageOrInternetShowsNothing() throws Exception {
        api = HostDevice.start("{'offers': []}");
        // The page breaks off after its first offer, which is dropped with it.
        HttpServer broken = HostDevice.serve(exchange -> HostDevice.answer(exchange, 200, "{'response': {'data': {'data': {"
                + "'1': {'Offer': {'id': '1', 'name': 'App [US]'}, 'OfferCategory': {'4': {'id': '4'}, '10': {'id': '10'}, '33': {'id': '33'}}},"
                + " '2': {}}}}}"));
        // Sends the SDK's API calls to the broken server instead of api.
        Utils.API_URL = HostDevice.url(broken, "/");
        // Cleared so the tags counted below hold only this test's entries.
        ShadowLog.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ADOfferWall(activity);
        ADOfferWall.loadOfferWall();
        waitFor("the failed page", () -> !ShadowLog.getLogsForTag("Parse error").isEmpty());
        waitFor("its end", () -> Utils.OFFERWALL_AD_PRESNT == 0);
        HostDevice.settle();
        broken.stop(0);
        assertEquals(0, Utils.tempOfferWallGetSet.size());
        ADOfferWall.showOfferWall();
        assertEquals("No ad is loaded: load one first.", ShadowLog.getLogsForTag("Ad not shown").get(0).msg);

        HostDevice.disconnect();
        ADOfferWall.loadOfferWall();
        assertEquals(0, Utils.OFFERWALL_AD_PRESNT);
        ADOfferWall.showOfferWall();
        // Both entries come after the device goes offline.
        assertEquals(2, ShadowLog.getLogsForTag("No internet").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
