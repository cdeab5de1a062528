/*
 * Rotates a banner ad in Utils.adBannerView. Each round picks a random offer from
 * Utils.offerBannerGetSet and downloads its targeting rules. If this device passes them, it
 * downloads the offer's banner files, picks one at random and loads an HTML page linking it to a
 * tracking URL. Control runs checkMethod, then getOfferRuleAsyncTask, then
 * getOfferBannerAsyncTask, and after a shown banner a Handler calls checkMethod again after
 * Utils.REFRESH_RATE. The two tasks share state through static fields (offerIndex, OfferID, the
 * rule lists, allowOffer). An offer that is refused or whose data fails is removed and another
 * round starts, as long as more than one offer remains.
 */
package com.sybenex.sdk.getOffer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sybenex.sdk.R;
import com.sybenex.sdk.utils.ServiceHandler;
import com.sybenex.sdk.utils.Utils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBanner {

    /**
     * Set by getOfferBanner and reused for string lookups and for every retry and refresh round.
     */
    static Context mcontext;
    /**
     * Refilled from scratch in each rule task's onPreExecute, so one offer's rules never carry
     * over to the next.
     */
    static ArrayList<String> ruleLanguageArray, ruleConnectionTypeArray,
            ruleDeviceBrandsArray, ruleWebBrowsersArray,
            ruleOperatingSystems, ruleMobileCarrierArray;
    static String ruleDeviceOS = "";
    /**
     * Set to true when the rule response carries no error and to false otherwise, then only
     * lowered by the device checks.
     */
    static Boolean allowOffer = true;
    /**
     * Index into Utils.offerBannerGetSet chosen for the current round; failures remove the offer
     * at this index, so the list must not be reordered while a round runs.
     */
    static int offerIndex;
    static String OfferID;
    boolean isConnectionAllow = true;
    static RequestQueue mVolleyQueue;
    static StringRequest jsonRequest;

    /**
     * Entry point: stores the context, then starts one round.
     */
    public static void getOfferBanner(Context context) {
        mcontext = context;
        checkMethod(mcontext);
    }

    /**
     * Called from the entry point, from both tasks' retries and from the refresh timer. Without
     * network it clears INTERSTITIAL_AD_PRESNT and only logs, and nothing schedules another
     * attempt, so rotation stops until this is called again.
     */
    public static void checkMethod(Context mcontext) {
        if (Utils.isInternetPresent(mcontext)) {
            new getOfferRuleAsyncTask().execute();
        } else {
            Utils.INTERSTITIAL_AD_PRESNT = 0;
            showLog(mcontext.getString(R.string.error_internet),
                    mcontext.getString(R.string.error_internet_dis));
        }
    }

    /**
     * Logs at error level, with the first string used as the tag.
     */
    private static void showLog(String error, String error_dis) {
        Log.e(error, error_dis);
    }

    /**
     * Second stage, started only after the rule task accepts the offer; it reads OfferID as set by
     * that task.
     */
    public static class getOfferBannerAsyncTask extends AsyncTask<Void, Void, Void> {
        String jsonResponse;
        JSONObject jsonObject;
        String bannerUrl;
        Boolean error = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            ServiceHandler sh = new ServiceHandler();
            String URL = Utils.makeBannerImageUrl();
            // The "***" placeholder in the banner URL template takes the offer ID, as in the rule
            // request.
            URL = URL.replace("***", OfferID);

            jsonResponse = sh.makeServiceCall(URL, 1);
            try {
                // Banners are expected under response.data.data as an object whose values each
                // hold an OfferFile entry.
                jsonObject = new JSONObject(
                        jsonResponse).getJSONObject("response").getJSONObject("data")
                        .getJSONObject("data");
                if (jsonObject != null) {

                    Random rand = new Random();
                    // The bound is the number of keys, so the object needs at least one key, since
                    // nextInt rejects a bound of zero.
                    int bannerIndex = rand.nextInt(jsonObject.length());
                    Iterator<String> keys = jsonObject.keys();
         /*For getting keys of jSONObject*/
                    for (int i = 0; i < bannerIndex; i++) {
                        keys.next();
                    }
                    String key = keys.next();
                    // Both URLs are stored in Utils and read when the HTML page is built in
                    // onPostExecute.
                    Utils.CURRENT_BANNER_URL = jsonObject.getJSONObject(key).getJSONObject("OfferFile").getString("url");
                    Utils.CURRENT_BANNER_TRACKING_URL =  "http://tracking.adnetwork.example/aff_c?offer_id=" + OfferID + "&aff_id=" + Utils.AFFILIATE_ID;
                } else {
                    error = true;
                    showLog(mcontext.getString(R.string.error_server_data),
                            mcontext.getString(R.string.error_server_data_dis));

                }

            } catch (JSONException e) {
                error = true;
                showLog(mcontext.getString(R.string.error_parsing_data),
                        mcontext.getString(R.string.error_parsing_data_dis));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (error) {
                // On failure the offer is dropped and a new round picks again at random. With only
                // one offer left it just logs, and the rotation ends.
                if (Utils.offerBannerGetSet.size() > 1) {
                    Utils.offerBannerGetSet.remove(offerIndex);
                    Utils.offerBannerGetSet.trimToSize();
                    checkMethod(mcontext);
                } else {
                    showLog(mcontext.getString(R.string.error_server_data),
                            mcontext.getString(R.string.error_server_data_dis));
                }
            } else {
                showLog(mcontext.getString(R.string.load_ad_banner_show),
                        mcontext.getString(R.string.load_ad_banner_show_dis));
                Utils.loadScreenBanner = 2;
                // The page shows the banner image inside a link to the tracking URL, plus an info
                // icon that swaps to a close icon and slides an attribution link in or out using
                // jQuery. Both ad URLs are HTML-escaped because they sit inside quoted attributes,
                // where a quote or ampersand would otherwise break the markup.
                Utils.jsString = "<!DOCTYPE html><html lang=\"en-US\"> <head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> <meta charset=\"utf-8\"> "
                        + " <style> div, img{margin: 0px;padding: 0px;display: block; } "
                        + " a{color: #fff;text-decoration: none; } "
                        + " #toogle-content{white-space: nowrap;display: none;background-color: rgba(32, 34, 38, 100);border-radius: 0px 10px 10px 0px;line-height: 22px;font-size: 16px;padding: 0px 10px 0px 10px; } "
                        + " #toggle-container{display: inline-block;position: absolute;left: 0px;bottom: -4px;height: 22px; } "
                        + " .clearfix{clear: both; } "
                        + " body{padding: 0px;margin: 0px;text-align: center;height: 48px; } "
                        + " .info{width: 100%; } "
                        + " #dummy{display: none; } "
                        + " </style></head><body> "
                        + "<div class=\"info\" style=\"position: relative;height:48px; display: inline-block\" > <a href=\""
                        + TextUtils.htmlEncode(Utils.CURRENT_BANNER_TRACKING_URL)
                        + "\" ><img src=\""
                        + TextUtils.htmlEncode(Utils.CURRENT_BANNER_URL)
                        + "\" width=\"100%\" height=\"52px\"/></a> "
                        + "<div id=\"toggle-container\" >"
                        + "<div style=\"display:inline-block;float:left\"><img src=\"http://apps.sdkhost.example/HasOfferSDK/img/ic_action_info.png\" alt=\"close_image\" id=\"close_image\" class=\"show_hide\" width=\"22px\" height=\"22px\">"
                        + "<img id=\"dummy\" src=\"http://apps.sdkhost.example/HasOfferSDK/img/ic_action_close.png\"></div>"
                        + "<div style=\"display:inline-block;float:left\"><div id=\"toogle-content\"><a href=\"http://www.adnetwork.example/\" >Ad by AdNetwork</a></div>"
                        + "</div><div class=\"clearfix\"></div> </div> "
                        + "</div><script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.9.1/jquery.min.js\" type=\"text/javascript\"></script>"
                        + "<script>$(document).ready(function () { $(\".show_hide\").click(function () {"
                        + "var infoUrl = \"http://apps.sdkhost.example/HasOfferSDK/img/ic_action_info.png\";"
                        + "var closeUrl = \"http://apps.sdkhost.example/HasOfferSDK/img/ic_action_close.png\";"
                        + "var a = $(this).attr(\"src\");"
                        + "if(a==infoUrl){$(this).attr(\"src\",closeUrl);}else{$(this).attr(\"src\",infoUrl);}"
                        + " $(\"#toogle-content\") .animate({width: \"toggle\"},400,function(){ $(\"#toggle-container\").css('width', 'auto');});});});</script></body></html>";

                Utils.adBannerView.loadData(Utils.jsString,"text/html", "UTF-8");
                Utils.adBannerView.reload();
                Utils.adBannerView.invalidate();

                // load the next banner after the refresh interval
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkMethod(mcontext);
                    }
                }, Utils.REFRESH_RATE);
            }
        }

    }

    /**
     * First stage: picks an offer, downloads its targeting rules and decides allowOffer for this
     * device.
     */
    public static class getOfferRuleAsyncTask extends AsyncTask<Void, Void, Void> {
        String jsonResponse;
        JSONArray jsonArray;
        JSONObject jsonObject;
        Boolean error = false;

        @Override
        protected void onPreExecute() {
            Random rand = new Random();
            // Runs on the main thread before doInBackground, so offerIndex and OfferID are fixed
            // before either task reads them. An empty offer list makes nextInt throw here.
            offerIndex = rand.nextInt(Utils.offerBannerGetSet.size());

            OfferID = Utils.offerBannerGetSet.get(offerIndex).getOffer_ID();

            // Fresh lists are built for each round, and ruleDeviceOS is cleared, so an absent rule
            // means "no restriction" for this offer.
            ruleLanguageArray = new ArrayList<String>();
            ruleConnectionTypeArray = new ArrayList<String>();
            ruleDeviceBrandsArray = new ArrayList<String>();
            ruleWebBrowsersArray = new ArrayList<String>();
            ruleOperatingSystems = new ArrayList<String>();
            ruleMobileCarrierArray = new ArrayList<String>();
            ruleDeviceOS = "";
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            String URL = Utils.makeRuleTargetingOfferUrl();
            URL = URL.replace("***", OfferID);

            jsonResponse = sh.makeServiceCall(URL, 1);

            try {
                // On Android, getString on a JSON null yields the text "null", which here means
                // success. Any other message refuses the offer.
                String errorMessage = new JSONObject(jsonResponse)
                        .getJSONObject("response").getString("errorMessage");
                if (errorMessage.equals("null")) {
                    allowOffer = true;
                    // A response without data, or with an empty data array, leaves allowOffer
                    // true, so the offer passes with no checks.
                    if (new JSONObject(jsonResponse)
                            .getJSONObject("response").has(
                                    "data")) {
                        jsonArray = new JSONObject(
                                jsonResponse).getJSONObject("response")
                                .getJSONArray("data");
                        String ruleAction = null;
                        // each category is judged with the action of its own rules
                        HashMap<String, String> ruleActions = new HashMap<String, String>();
                        if (jsonArray.length() > 0) {
                            // collect targeting rules of the offer
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each element pairs a rule object with an action. Preset rules
                                // are keyed by their category, and all others by their
                                // description.
                                jsonObject = jsonArray.getJSONObject(i)
                                        .getJSONObject("rule");
                                ruleAction = jsonArray.getJSONObject(i)
                                        .getString("action");

                                String source = jsonObject.getString("source");

                                if (source.equals(Utils.RUELS_SOURCE_PRESET)) {

                                    String category = jsonObject
                                            .getString("category");
                                    // The map keeps only the last action per key, so rules of one
                                    // category share a single action. Allow "en" followed by deny
                                    // "fr" leaves the list [en, fr] judged under deny.
                                    ruleActions.put(category, ruleAction);
                                    if (category.equals(Utils.RUELS_LANGUAGE)) {
                                        // Stripping the anchors turns a pattern such as "^en$"
                                        // into "en", so a plain contains check can match it.
                                        String req_language = jsonObject
                                                .getString("req_language")
                                                .replace("^", "")
                                                .replace("$", "");
                                        ruleLanguageArray.add(req_language);
                                    } else if (category
                                            .equals(Utils.RUELS_CONNECTION_TYPE)) {
                                        String name = jsonObject
                                                .getString("name");
                                        ruleConnectionTypeArray.add(name);
                                    } else if (category
                                            .equals(Utils.RUELS_DEVICE_BRANDS)) {
                                        String req_device_brand = jsonObject
                                                .getString("req_device_brand")
                                                .replace("^", "")
                                                .replace("$", "");
                                        ruleDeviceBrandsArray
                                                .add(req_device_brand);
                                    } else if (category
                                            .equals(Utils.RUELS_WEB_BROWSERS)) {
                                        String req_browser_name = jsonObject
                                                .getString("name");
                                        ruleWebBrowsersArray.add(req_browser_name);
                                    } else if (category
                                            .equals(Utils.RUELS_OPERATING_SYSTEMS)) {
                                        String req_operating_systems = jsonObject
                                                .getString("name");
                                        ruleOperatingSystems.add(req_operating_systems);
                                    }
                                } else {
                                    String description = jsonObject
                                            .getString("description");
                                    ruleActions.put(description, ruleAction);
                                    if (description
                                            .equals(Utils.RUELS_DEVICE_OS_VERSION)) {
                                        String req_device_os_version = jsonObject
                                                .getString("name");
                                        // Keeps the text after the last slash, so "Android/19"
                                        // becomes "19". A non-numeric result makes parseInt throw
                                        // below, and that is handled as a parse error.
                                        ruleDeviceOS = req_device_os_version
                                                .substring(req_device_os_version
                                                        .lastIndexOf("/") + 1);
                                    } else if (description.equals(Utils.RUELS_DEVICE_BRANDS)) {
                                        String req_device_brand = jsonObject
                                                .getString("req_device_brand")
                                                .replace("^", "")
                                                .replace("$", "");
                                        ruleDeviceBrandsArray
                                                .add(req_device_brand);
                                    } else if (description
                                            .equals(Utils.RUELS_MOBILE_CARRIER)) {
                                        String req_mobile_carrier = jsonObject
                                                .getString("req_mobile_carrier")
                                                .replace("^", "")
                                                .replace("$", "");
                                        ruleMobileCarrierArray
                                                .add(req_mobile_carrier);
                                    }
                                }
                            }

                            // match the collected rules against this device
                            if (ruleLanguageArray.size() > 0) {
                                // Under the allow action the device value must appear in the list,
                                // and under any other action it must not. Checks only ever lower
                                // allowOffer, so one failing category refuses the offer.
                                if (ruleActions.get(Utils.RUELS_LANGUAGE).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleLanguageArray
                                            .contains(Utils.deviceLanguage) && allowOffer) {
                                        allowOffer = false;
                                    }
                                } else {
                                    if (ruleLanguageArray
                                            .contains(Utils.deviceLanguage) && allowOffer) {
                                        allowOffer = false;
                                    }
                                }
                            }

                            if (ruleConnectionTypeArray.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_CONNECTION_TYPE).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleConnectionTypeArray
                                            .contains(Utils.deviceConnectiontype) && allowOffer) {
                                        allowOffer = false;
                                    }
                                } else {
                                    if (ruleConnectionTypeArray
                                            .contains(Utils.deviceConnectiontype) && allowOffer) {
                                        allowOffer = false;
                                    }
                                }
                            }

                            if (ruleDeviceBrandsArray.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_DEVICE_BRANDS).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleDeviceBrandsArray.contains(Utils.deviceManufacturer) && allowOffer) {
                                        allowOffer = false;
                                    }
                                } else {
                                    if (ruleDeviceBrandsArray.contains(Utils.deviceManufacturer) && allowOffer) {
                                        allowOffer = false;
                                    }
                                }
                            }

                            if (!ruleDeviceOS.equals("")) {
                                int ruleDeviceOSVersion = Integer
                                        .parseInt(ruleDeviceOS);
                                // Under allow the device passes only if its version is at most the
                                // rule's. Otherwise it passes only if its version is above it.
                                // With rule 19, device 21 is refused under allow and accepted
                                // under the other action.
                                if (ruleActions.get(Utils.RUELS_DEVICE_OS_VERSION).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (ruleDeviceOSVersion < Utils.devicesVersion && allowOffer) {
                                        allowOffer = false;
                                    }
                                } else {
                                    if (ruleDeviceOSVersion >= Utils.devicesVersion && allowOffer) {
                                        allowOffer = false;
                                    }
                                }
                            }

                            if (ruleOperatingSystems.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_OPERATING_SYSTEMS).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleOperatingSystems
                                            .contains(Utils.deviceType) && allowOffer) {
                                        allowOffer = false;
                                    }
                                } else {
                                    if (ruleOperatingSystems
                                            .contains(Utils.deviceType) && allowOffer) {
                                        allowOffer = false;
                                    }
                                }
                            }

                            if (ruleMobileCarrierArray.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_MOBILE_CARRIER).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    // Compares against the carrier name held in
                                    // Utils.servicePovider.
                                    if (!ruleMobileCarrierArray
                                            .contains(Utils.servicePovider) && allowOffer) {
                                        allowOffer = false;
                                    }
                                } else {
                                    if (ruleMobileCarrierArray
                                            .contains(Utils.servicePovider) && allowOffer) {
                                        allowOffer = false;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    allowOffer = false;
                }

            } catch (JSONException | NumberFormatException e) {
                // Marks the round as failed, so onPostExecute drops this offer instead of showing
                // it.
                error = true;
                showLog(mcontext.getString(R.string.error_parsing_data),
                        mcontext.getString(R.string.error_parsing_data_dis));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // a refused offer, or one whose rules could not be read, is dropped and another picked
            if (!error && allowOffer) {
                // The banner task reads OfferID and offerIndex, which still hold this round's
                // values.
                new getOfferBannerAsyncTask().execute();
            } else if (Utils.offerBannerGetSet.size() > 1) {
                Utils.offerBannerGetSet.remove(offerIndex);
                Utils.offerBannerGetSet.trimToSize();
                checkMethod(mcontext);
            }
        }
    }
}
