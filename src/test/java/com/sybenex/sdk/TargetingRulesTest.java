/*
 * Each case in CASES is served as one offer's rules, and the banner, the interstitial and the
 * offer wall must each give the case's expected result. For the banner and the interstitial, the
 * SDK is reset per case and the device moved to country Ci, where only offer i and fallback 900
 * are found. Loads repeat until offer i is shown or has left the SDK's offer list. The wall is
 * then handed every case offer at once and judged by one getOfferWall call.
 */
package com.sybenex.sdk;

import static com.sybenex.sdk.HostDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.sybenex.sdk.getOffer.GetBanner;
import com.sybenex.sdk.getOffer.GetOfferWall;
import com.sybenex.sdk.getset.TempOfferWallGetSet;
import com.sybenex.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import offersapi.OffersApiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The banner, the interstitial and the offer wall each hold their own copy of the rules; each copy
 * judges every case against the device: language en, brand Acme, Android 35, Acme Mobile's
 * mobile network.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingRulesTest {

    /**
     * Each row holds the text served as an offer's rules and whether that offer should pass.
     * Patterns such as ^en and ^en$ pass for language en, while ^fr does not. A quoted sentence in
     * place of a list makes the targeting call fail with it as errorMessage, and that offer is
     * expected to be dropped.
     */
    private static final Object[][] CASES = {
            {"[]", true},
            {"[" + preset("allow", "Language", "req_language", "^en") + "]", true},
            {"[" + preset("allow", "Language", "req_language", "^fr") + "]", false},
            {"[" + preset("deny", "Language", "req_language", "^en") + "]", false},
            {"[" + preset("allow", "Language", "req_language", "^en$") + "]", true},
            {"[" + preset("allow", "Connection Type", "name", "MOBILE") + "]", true},
            {"[" + preset("allow", "Connection Type", "name", "WIFI") + "]", false},
            {"[" + preset("deny", "Connection Type", "name", "MOBILE") + "]", false},
            {"[" + preset("allow", "Device Brands", "req_device_brand", "^Acme$") + "]", true},
            {"[" + custom("deny", "Device Brands", "req_device_brand", "^Acme$") + "]", false},
            {"[" + custom("allow", "Device O/S Version", "name", "Android/35") + "]", true},
            {"[" + custom("allow", "Device O/S Version", "name", "Android/34") + "]", false},
            // The version of the offer before is not judged again for an offer without one.
            {"[" + preset("allow", "Operating Systems", "name", "Android") + "]", true},
            {"[" + custom("deny", "Device O/S Version", "name", "Android/34") + "]", true},
            {"[" + custom("deny", "Device O/S Version", "name", "Android/35") + "]", false},
            {"[" + custom("allow", "Device O/S Version", "name", "Android/abc") + "]", false},
            {"[" + custom("allow", "Device O/S Version", "name", "Android/34") + ", "
                    + custom("deny", "Device Brands", "req_device_brand", "^Other$") + "]", false},
            {"[" + custom("allow", "Mobile Carrier", "req_mobile_carrier", "^Acme Mobile$") + "]", true},
            {"[" + custom("deny", "Mobile Carrier", "req_mobile_carrier", "^Acme Mobile$") + "]", false},
            {"'Targeting is not available for this offer'", false},
            {"[" + preset("allow", "Operating Systems", "name", "Android") + "]", true},
            {"[" + preset("deny", "Operating Systems", "name", "Android") + "]", false},
            // Each rule is judged with its own action: French is denied, Android allowed.
            {"[" + preset("deny", "Language", "req_language", "^fr") + ", "
                    + preset("allow", "Operating Systems", "name", "Android") + "]", true},
    };

    private OffersApiStandIn api;
    private boolean loaded;

    /**
     * The field is the key that holds the value. For example, preset("deny", "Language",
     * "req_language", "^en") gives {'action': 'deny', 'rule': {'source': 'preset', 'category':
     * 'Language', 'req_language': '^en'}}.
     */
    private static String preset(String action, String category, String field, String value) {
        return "{'action': '" + action + "', 'rule': {'source': 'preset', 'category': '" + category
                + "', '" + field + "': '" + value + "'}}";
    }

    /**
     * The same entry with source custom, named by a description instead of a category.
     */
    private static String custom(String action, String description, String field, String value) {
        return "{'action': '" + action + "', 'rule': {'source': 'custom', 'description': '" + description
                + "', '" + field + "': '" + value + "'}}";
    }

    /** Case i is offer i, alone in country Ci with the fallback offer 900, which every case allows. */
    private void startApi() throws Exception {
        StringBuilder offers = new StringBuilder();
        StringBuilder countries = new StringBuilder();
        for (int i = 0; i < CASES.length; i++) {
            // Each case offer has one 320 by 50 image banner file with its own id, so case 3's
            // banner URL ends in /file-3.png, as the banner loop checks.
            offers.append("{'id': '").append(i).append("', 'name': 'Case ").append(i).append(" [x]', 'countries': ['C")
                    .append(i).append("'], 'rules': ").append(CASES[i][0]).append(", 'files': [{'id': '").append(i)
                    .append("', 'type': 'image banner', 'width': 320, 'height': 50}], 'categories': ['4'], 'thumbnail': true},");
            // Lists 'C0', 'C1', and so on for the fallback, which has no rules.
            countries.append(i > 0 ? ", 'C" : "'C").append(i).append("'");
        }
        api = HostDevice.start("{'offers': [" + offers + "{'id': '900', 'name': 'Fallback [x]', 'countries': ["
                + countries + "], 'files': [{'id': '900', 'type': 'image banner', 'width': 320, 'height': 50}],"
                + " 'categories': ['4'], 'thumbnail': true}]}");
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void eachCopyOfTheRulesJudgesTheDevice() throws Exception {
        startApi();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> expected = new ArrayList<>();
        List<String> banner = new ArrayList<>();
        List<String> interstitial = new ArrayList<>();
        for (int i = 0; i < CASES.length; i++) {
            expected.add(i + "=" + CASES[i][1]);
            // Reset per case so the offers and the ad shown in the previous case do not carry into
            // this one.
            HostDevice.resetSdk();
            // 60 * 60 * 1000 = 3,600,000, an hour if read as milliseconds; it is set after the
            // reset.
            Utils.REFRESH_RATE = 60 * 60 * 1000;
            // Given in lower case, c3, while the offers list C3. The server compares codes
            // exactly, so case 3's offers are found only if the SDK sends the code in upper case.
            HostDevice.setCountry("c" + i);

            String id = String.valueOf(i);

            // Either offer may be picked: load again until case i's offer is shown or dropped.
            new ADBanner(activity);
            // Offer i counts as shown when the banner URL is its file, and as dropped when it has
            // left offerBannerGetSet. Otherwise the fallback was picked and the banner loads
            // again.
            while (true) {
                waitFor("the banner of case " + i, () -> !Utils.jsString.isEmpty());
                if (Utils.CURRENT_BANNER_URL.endsWith("/file-" + i + ".png")
                        || Utils.offerBannerGetSet.stream().noneMatch(o -> o.getOffer_ID().equals(id))) {
                    break;
                }
                // Emptied before reloading so the wait above sees the new banner, not the last
                // one.
                Utils.jsString = "";
                GetBanner.checkMethod(activity);
            }
            banner.add(i + "=" + Utils.CURRENT_BANNER_URL.endsWith("/file-" + i + ".png"));

            // The same retry for the interstitial, matched by app name. Case i keeps the space
            // before its bracket, as in "Case 3 ".
            do {
                loaded = false;
                new ADInterstitial(activity).setLoadInterstitialAdListener(() -> loaded = true);
                ADInterstitial.loadInterstitialAd();
                waitFor("the interstitial of case " + i, () -> loaded);
            } while (!Utils.CURRENT_INTERSTITIAL_APP_NAME.equals("Case " + i + " ")
                    && Utils.offerInterstitialGetSet.stream().anyMatch(o -> o.getOffer_ID().equals(id)));
            interstitial.add(i + "=" + Utils.CURRENT_INTERSTITIAL_APP_NAME.equals("Case " + i + " "));
        }
        assertEquals("banner", expected, banner);
        assertEquals("interstitial", expected, interstitial);

        // The wall judges all at once; offer 99 is unknown to the API, so its replies fail and it is hidden.
        HostDevice.resetSdk();
        Utils.GETSET_INDEX = 0;
        List<String> wall = new ArrayList<>();
        for (int i = 0; i < CASES.length; i++) {
            Utils.tempOfferWallGetSet.add(new TempOfferWallGetSet(String.valueOf(i), "Case " + i, "APP", "5 MB", null, 0));
            wall.add(String.valueOf(i));
        }
        // Goes in at index 23 / 2 = 11, so the cases after it show that an offer whose replies
        // fail does not stop the wall judging later offers.
        Utils.tempOfferWallGetSet.add(CASES.length / 2, new TempOfferWallGetSet("99", "Unknown", "APP", "5 MB", null, 0));
        GetOfferWall.getOfferWall(activity);
        waitFor("the wall", () -> Utils.OFFERWALL_AD_PRESNT == 2);
        List<String> kept = new ArrayList<>();
        for (TempOfferWallGetSet offer : Utils.tempOfferWallGetSet) {
            kept.add(offer.getOffer_ID());
        }
        for (int i = 0; i < CASES.length; i++) {
            // Turns each id into i=true or i=false, depending on whether the wall kept it, in the
            // form of expected.
            wall.set(i, i + "=" + kept.contains(wall.get(i)));
        }
        assertEquals("wall", expected, wall);
        assertFalse(kept.contains("99"));
    }
}
