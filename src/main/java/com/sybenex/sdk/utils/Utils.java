/*
 * Process-wide static state for the ad code: API credentials, ad sizes, current ad URLs, offer
 * lists, paging counters and device details, plus builders for API query URLs and screen-size
 * helpers. The URL builders read whatever the fields hold when they are called. getBannerSize,
 * getInterstitialSize and getUserCountry must therefore run first, or the sizes appear as 0 and
 * the country as null.
 */
package com.sybenex.sdk.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sybenex.sdk.ADBanner;
import com.sybenex.sdk.getset.OfferBannerGetSet;
import com.sybenex.sdk.getset.OfferInterstitialGetSet;
import com.sybenex.sdk.getset.OfferWallGetSet;
import com.sybenex.sdk.getset.TempOfferWallGetSet;

import java.util.ArrayList;
import java.util.Locale;

public class Utils extends Application {
    public static String PROJECT_NUMBER = null;
    public static String API_KEY = null;
    /**
     * Base of every URL the make methods build.
     */
    public static String API_URL = "https://api.hasoffers.com/Apiv3/json";
    public static String AFFILIATE_ID;
    public static String deviceConnectiontype = null;
    public static int REFRESH_RATE = 1000 * 60; // 60 second
    public static int offerLimit = 10;
    public static int INTERSTITIAL_HEIGHT = 0;
    public static int INTERSTITIAL_WIDTH = 0;
    public static String CURRENT_INTERSTITIAL_URL = "";
    public static String CURRENT_INTERSTITIAL_TRACKING_URL = "";
    public static String CURRENT_INTERSTITIAL_APP_NAME = "";
    public static String CURRENT_INTERSTITIAL_APP_DISCRIPTION = "";
    public static String CURRENT_INTERSTITIAL_APP_ICONE = "";
    public static int INTERSTITIAL_AD_PRESNT= 0;
    public static int OFFERWALL_AD_PRESNT= 0;


    public static String adfilter = "10";
    /**
     * Ends with aff_id= so an affiliate id can be appended. The offer_id value is the literal ***
     * and is not filled in here.
     */
    public static String TRACKING_URL = "http://tracking.plumvale.example/aff_c?offer_id=***&aff_id=";

    public static int BANNER_HEIGHT = 0;
    public static int BANNER_WIDTH = 0;
    public static int BANNER_IMG_HEIGHT = 0;
    public static boolean viewAdded = false;
    public static String jsString = "";
    public static ADBanner adBannerView;
    public static String CURRENT_BANNER_TRACKING_URL;

    /**
     * Shared, mutable lists that any code in the process can change.
     */
    public static ArrayList<OfferBannerGetSet> offerBannerGetSet = new ArrayList<OfferBannerGetSet>();
    public static ArrayList<OfferInterstitialGetSet> offerInterstitialGetSet = new ArrayList<OfferInterstitialGetSet>();
    public static ArrayList<OfferWallGetSet> offerWallGetSet = new ArrayList<OfferWallGetSet>();
    public static ArrayList<TempOfferWallGetSet> tempOfferWallGetSet = new ArrayList<TempOfferWallGetSet>();

    public static Boolean loadMore = false;
    public static int PAGE = 1;
    public static int limit = 0;
    public static int GETSET_INDEX = 0;

    public static String CURRENT_BANNER_URL;

    /**
     * Captured once, when the class initialises, so a later locale change is not reflected.
     */
    public static String deviceLanguage = Locale.getDefault().getLanguage();
    public static int devicesVersion = Build.VERSION.SDK_INT;
    public static String deviceManufacturer = Build.MANUFACTURER;
    public static String deviceType = "Android";

    public static String countryCode;
    public static String servicePovider = null;
    public static String devicesID = null;

    // Targeting rule types
    public static String RUELS_LANGUAGE = "Language";
    public static String RUELS_CONNECTION_TYPE = "Connection Type";
    public static String RUELS_DEVICE_BRANDS = "Device Brands";
    public static String RUELS_WEB_BROWSERS = "Web Browsers";
    public static String RUELS_DEVICE_OS_VERSION = "Device O/S Version";
    public static String RUELS_OPERATING_SYSTEMS = "Operating Systems";
    public static String RUELS_MOBILE_CARRIER = "Mobile Carrier";

    public static String RUELS_ACTION_DENY = "deny";
    public static String RUELS_ACTION_ALLOW = "allow";
    public static String RUELS_SOURCE_PRESET = "preset";
    public static String RUELS_SOURCE_BRAND = "brand";

    public static String adProviderURL="http://www.plumvale.example/";

    public static String LOAD_BANNER_WEBVIEW = "";
    public static int loadScreenBanner = 0;

    /**
     * Replaced with a new detector on every isInternetPresent call.
     */
    static ConnectionDetector cd;

    public static boolean isInternetPresent(Context context) {
        cd = new ConnectionDetector(context);
        return cd.isConnectingToInternet();
    }

    /**
     * The category filter is fixed at 4. The country is whatever countryCode holds, so a null
     * field becomes the text null in the query.
     */
    public static String makeOfferUrl() {
        String Offer_Main_URL = API_URL + "?NetworkId=YOUR_NETWORK_ID&Target=Affiliate_Offer&Method=findAll&api_key=" + API_KEY;
        String Country_Parameters = "&contain[]=Country&filters[Country.code]=" + countryCode;
        String Category_Parameters = "&contain[]=OfferCategory&filters[OfferCategory.id][]=" + "4";
        String Fields = "&fields[]=id&fields[]=conversion_cap&fields[]=description&fields[]=name";
        return Offer_Main_URL + Country_Parameters + Category_Parameters + Fields;
    }

    /**
     * Adds adfilter as a second category and asks for offerLimit offers per page. The page value
     * is the literal *** and is not filled in here. With the defaults this gives categories 4 and
     * 10 and limit 10.
     */
    public static String makeOfferWallUrl() {
        String Offer_Main_URL = API_URL + "?NetworkId=YOUR_NETWORK_ID&Target=Affiliate_Offer&Method=findAll&api_key=" + API_KEY;
        String Country_Parameters = "&contain[]=Country&filters[Country.code]=" + countryCode;
        String Category_Parameters = "&contain[]=OfferCategory&filters[OfferCategory.id][]=" + "4" + "&filters[OfferCategory.id][]=" + adfilter;
        String Fields = "&fields[]=id&fields[]=name&limit=" + offerLimit + "&page=***";
        return Offer_Main_URL + Country_Parameters + Category_Parameters + Fields;
    }


    /**
     * The width and height are 0 until getBannerSize has run. offer_id is the literal ***.
     */
    public static String makeBannerImageUrl() {
        String Offer_Main_URL = API_URL + "?NetworkId=YOUR_NETWORK_ID&Target=Affiliate_OfferFile&Method=findAll&api_key=" + API_KEY;
        String Banner_Parameters = "&filters[offer_id]=***&filters[type]=image+banner&filters[width]=" + BANNER_WIDTH + "&filters[height]=" + BANNER_HEIGHT;
        String Fields = "&fields[]=url&fields[]=id";
        return Offer_Main_URL + Banner_Parameters + Fields;
    }

    /**
     * Reads the interstitial size, so getInterstitialSize must run first. offer_id is the literal
     * ***.
     */
    public static String makeInterstitialImageUrl() {
        String Offer_Main_URL = API_URL + "?NetworkId=YOUR_NETWORK_ID&Target=Affiliate_OfferFile&Method=findAll&api_key=" + API_KEY;
        String Banner_Parameters = "&filters[offer_id]=***&filters[type]=image+banner&filters[width]=" + INTERSTITIAL_WIDTH + "&filters[height]=" + INTERSTITIAL_HEIGHT;
        String Fields = "&fields[]=url&fields[]=id";
        return Offer_Main_URL + Banner_Parameters + Fields;
    }


    public static String makeRuleTargetingOfferUrl() {
        String Offer_Main_URL = API_URL + "?NetworkId=YOUR_NETWORK_ID&Target=Affiliate_OfferTargeting&Method=getRuleTargetingForOffer&api_key=" + API_KEY;
        String parameters = "&offer_id=***";
        return Offer_Main_URL + parameters;
    }

    /**
     * Ends with ids[]= so an offer id can be appended.
     */
    public static String makeOfferThumeUrl() {
        String Offer_Main_URL = API_URL + "?NetworkId=YOUR_NETWORK_ID&Target=Affiliate_Offer&Method=getThumbnail&api_key=" + API_KEY;
        String parameters = "&ids[]=";
        return Offer_Main_URL + parameters;
    }

    /**
     * Picks the largest standard size whose width fits the screen. For example, 1080 gives 728x90,
     * 600 gives 468x60 and 400 gives 320x50. BANNER_IMG_HEIGHT is 20% of the screen height
     * truncated, so 1920 gives 384.
     */
    public static void getBannerSize() {
        int sWidth = getScreenWidth();
        int sHeight = getScreenHeight();
        BANNER_IMG_HEIGHT = (int) (sHeight * 0.20);
        if (sWidth >= 728) {
            BANNER_WIDTH = 728;
            BANNER_HEIGHT = 90;
        } else if (sWidth >= 468 && sWidth < 728) {
            BANNER_WIDTH = 468;
            BANNER_HEIGHT = 60;
        } else {
            BANNER_WIDTH = 320;
            BANNER_HEIGHT = 50;
        }
    }

    /**
     * Same rule on width alone: 800 gives 768x1280, 720 gives 480x800 and 400 gives 320x480.
     */
    public static void getInterstitialSize() {
        int sWidth = getScreenWidth();
        if (sWidth >= 768) {
            INTERSTITIAL_WIDTH = 768;
            INTERSTITIAL_HEIGHT = 1280;
        } else if (sWidth >= 480 && sWidth < 768) {
            INTERSTITIAL_WIDTH = 480;
            INTERSTITIAL_HEIGHT = 800;
        } else {
            INTERSTITIAL_WIDTH = 320;
            INTERSTITIAL_HEIGHT = 480;
        }
    }

    /**
     * Raw pixels of the system display metrics, not density-independent units.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Fills countryCode with the upper-cased network country ISO code and servicePovider with the
     * operator name, both from the current network.
     */
    public static void getUserCountry(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = tm.getNetworkCountryIso().toUpperCase();
        servicePovider = tm.getNetworkOperatorName();
        try {
            devicesID = tm.getDeviceId();
        } catch (SecurityException e) {
            // Android 10 and later keep the device id from apps without privileged phone access
            devicesID = null;
        }
    }

}
