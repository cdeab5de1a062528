/*
 * Picks a random interstitial offer from the shared list in Utils, fetches its thumbnail and its
 * targeting rules from the ad service, and publishes the offer's details into Utils fields when
 * the rules admit this device. Control runs as a chain: getOfferInterstitial stores the context
 * and calls checkMethod, which starts getOfferThumbAsyncTask, whose success starts
 * getOfferRuleAsyncTask. Whenever a stage fails or the rules reject the offer, that offer is
 * removed from the list and checkMethod starts the chain again with a new random pick. The tasks
 * share state through static fields: the chosen index and ID, the parsed rule lists and the
 * verdict flag. getOfferInterstitialAsyncTask reads the same chosen ID to fetch a creative URL and
 * follows the same remove-and-retry pattern.
 */
package com.sybenex.sdk.getOffer;

import android.content.Context;
import android.os.AsyncTask;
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

/**
 * All state is static, so one set of fields serves every call; a chain stays consistent only while
 * no second chain runs at the same time.
 */
public class GetInterstitial {

    /**
     * Set by getOfferInterstitial and read by every retry and log message in the tasks, so it must
     * be set before any task starts.
     */
    static Context mcontext;
    static RequestQueue mVolleyQueue;
    static StringRequest jsonRequest;
    /**
     * Both are written only in getOfferThumbAsyncTask.onPreExecute; the rule and image tasks read
     * them later to build URLs and to remove or publish the same offer.
     */
    static int offerIndex;
    static String OfferID;

    /**
     * Each list gathers the values of one rule category for the current offer, and
     * getOfferRuleAsyncTask.onPreExecute replaces them with empty lists.
     */
    static ArrayList<String> ruleLanguageArray;
    static ArrayList<String> ruleConnectionTypeArray;
    static ArrayList<String> ruleDeviceBrandsArray;
    static ArrayList<String> ruleWebBrowsersArray;
    static ArrayList<String> ruleOperatingSystems;
    static ArrayList<String> ruleMobileCarrierArray;
    /**
     * An empty string means the offer has no O/S version rule, and the version check is skipped.
     */
    static String ruleDeviceOS = "";
    /**
     * Verdict of the latest rule check; it is written in the rule task's background step and read
     * in its onPostExecute.
     */
    static Boolean allowOffer = true;

    boolean isConnectionAllow = true;


    /**
     * Entry point; the context is kept in the static field so that later retries, which call
     * checkMethod from task callbacks, use the same context.
     */
    public static void getOfferInterstitial(Context context) {
        mcontext = context;
        checkMethod(mcontext);
    }

    /**
     * Also the retry point for every failed stage; each call makes a fresh random pick from
     * whatever offers remain.
     */
    public static void checkMethod(Context mcontext) {

        if (Utils.isInternetPresent(mcontext)) {
            new getOfferThumbAsyncTask().execute();
        } else {
            // Without a connection no request is made and the offer list is left unchanged.
            Utils.INTERSTITIAL_AD_PRESNT = 0;
            showLog(mcontext.getString(R.string.error_internet), mcontext.getString(R.string.error_internet_dis));
        }


    }


    /**
     * First stage: it chooses the offer and fills in its thumbnail URL, then hands off to the rule
     * stage.
     */
    public static class getOfferThumbAsyncTask extends AsyncTask<Void, Void, Void> {

        String Url;
        String jsonResponse;
        Boolean error = false;
        JSONArray jsonArray;
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {

            Random rand = new Random();
            // nextInt(size) gives 0..size-1, each offer as likely. An empty list makes nextInt throw.
            offerIndex = rand.nextInt(Utils.offerInterstitialGetSet.size());
            OfferID = Utils.offerInterstitialGetSet.get(offerIndex).getOffer_ID();
            Url = Utils.makeOfferThumeUrl() + OfferID;

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            ServiceHandler sh = new ServiceHandler();

            jsonResponse = sh.makeServiceCall(Url, 1);
            try {
                // Expects response.data as an array; a missing key or a non-JSON reply throws
                // JSONException and marks the stage as failed.
                jsonArray = new JSONObject(jsonResponse).getJSONObject("response").getJSONArray("data");
                if (jsonArray.length() > 0) {

                    try {
                        jsonObject = jsonArray.getJSONObject(0).optJSONObject("Thumbnail");
                        if (jsonObject != null) {
                            Iterator<String> keys = jsonObject.keys();
                            // Only the first key of the Thumbnail object is used. An empty object
                            // makes next() throw NoSuchElementException, which the generic catch
                            // below turns into an error.
                            String dynamicKey = keys.next();
                            JSONObject urlObject = jsonObject.getJSONObject(dynamicKey);
                            // Spaces are escaped for use in a URL, e.g. "my icon.png" becomes
                            // "my%20icon.png".
                            Utils.offerInterstitialGetSet.get(offerIndex).setOffer_thumbnail(urlObject.getString("url").replace(" ", "%20"));
                        } else {
                            error = true;
                        }
                    } catch (Exception e) {
                        error = true;
                    }
                } else {
                    error = true;
                }
            } catch (JSONException e) {
                error = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!error) {
                // The rule stage starts only after the thumbnail is stored on the chosen offer, so
                // that a passing offer already has its icon when it is published.
                new getOfferRuleAsyncTask().execute();
            } else {
                // On failure the chosen offer is dropped and a new pick is tried. This repeats
                // until one offer is left, so the list never becomes empty through this path. When
                // only one offer is left, 0 marks that no interstitial is available.
                if (Utils.offerInterstitialGetSet.size() > 1) {
                    Utils.offerInterstitialGetSet.remove(offerIndex);
                    Utils.offerInterstitialGetSet.trimToSize();
                    checkMethod(mcontext);
                } else {
                    Utils.INTERSTITIAL_AD_PRESNT = 0;
                }
            }
        }
    }

    /**
     * Second stage: it loads the targeting rules for OfferID and compares each category with the
     * device values held in Utils.
     */
    public static class getOfferRuleAsyncTask extends AsyncTask<Void, Void, Void> {

        String jsonResponse;
        Boolean error = false;
        JSONArray jsonArray;
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            // Fresh lists for every run, so that rules from a rejected offer never carry over to
            // the next pick.
            ruleLanguageArray = new ArrayList<>();
            ruleConnectionTypeArray = new ArrayList<>();
            ruleDeviceBrandsArray = new ArrayList<>();
            ruleWebBrowsersArray = new ArrayList<>();
            ruleOperatingSystems = new ArrayList<>();
            ruleMobileCarrierArray = new ArrayList<>();
            ruleDeviceOS = "";
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            ServiceHandler sh = new ServiceHandler();

            // The "***" token in the rule URL template is replaced by the chosen offer ID.
            String URL = Utils.makeRuleTargetingOfferUrl().replace("***", OfferID);
            jsonResponse = sh.makeServiceCall(URL, 1);
            try {
                String errorMessage = new JSONObject(jsonResponse).getJSONObject("response").getString("errorMessage");
                // The service reports no error as the literal text "null" in errorMessage, so it
                // is compared as a string. Any other value counts as a server-side refusal.
                if (errorMessage.equals("null")) {
                    allowOffer = true;
                    // A reply with no data key leaves allowOffer true, so an offer without rules
                    // is accepted. An empty data array is accepted in the same way.
                    if (new JSONObject(jsonResponse).getJSONObject("response").has("data")) {

                        jsonArray = new JSONObject(jsonResponse).getJSONObject("response").getJSONArray("data");
                        String ruleAction = null;
                        // each category is judged with the action of its own rules
                        HashMap<String, String> ruleActions = new HashMap<>();
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i).getJSONObject("rule");
                                ruleAction = jsonArray.getJSONObject(i).getString("action");
                                String source = jsonObject.getString("source");
                                // Preset rules are grouped by their category field and all other
                                // rules by their description field. Both branches can add to
                                // ruleDeviceBrandsArray.
                                if (source.equals(Utils.RUELS_SOURCE_PRESET)) {
                                    String category = jsonObject.getString("category");
                                    // If several rules share a category, the action of the last
                                    // one read replaces the earlier ones, and it then applies to
                                    // every value in that category's list.
                                    ruleActions.put(category, ruleAction);
                                    if (category.equals(Utils.RUELS_LANGUAGE)) {
                                        // The regex anchors are stripped so that a plain contains
                                        // check can match: "^en$" becomes "en".
                                        String req_language = jsonObject.getString("req_language").replace("^", "").replace("$", "");
                                        ruleLanguageArray.add(req_language);
                                    } else if (category.equals(Utils.RUELS_CONNECTION_TYPE)) {
                                        String name = jsonObject.getString("name");
                                        ruleConnectionTypeArray.add(name);
                                    } else if (category.equals(Utils.RUELS_DEVICE_BRANDS)) {
                                        String req_device_brand = jsonObject.getString("req_device_brand").replace("^", "").replace("$", "");
                                        ruleDeviceBrandsArray.add(req_device_brand);
                                    } else if (category.equals(Utils.RUELS_WEB_BROWSERS)) {
                                        String req_browser_name = jsonObject.getString("name");
                                        ruleWebBrowsersArray.add(req_browser_name);
                                    } else if (category.equals(Utils.RUELS_OPERATING_SYSTEMS)) {
                                        String req_operating_systems = jsonObject.getString("name");
                                        ruleOperatingSystems.add(req_operating_systems);
                                    }
                                } else {
                                    String Description = jsonObject.getString("description");
                                    ruleActions.put(Description, ruleAction);
                                    if (Description.equals(Utils.RUELS_DEVICE_OS_VERSION)) {
                                        String req_device_os_version = jsonObject.getString("name");
                                        // Keeps the text after the last slash, e.g. "os/21" gives
                                        // "21"; text with no slash is kept whole. A later version
                                        // rule overwrites an earlier one.
                                        ruleDeviceOS = req_device_os_version.substring(req_device_os_version.lastIndexOf("/") + 1);
                                    } else if (Description.equals(Utils.RUELS_DEVICE_BRANDS)) {
                                        String req_device_brand = jsonObject.getString("req_device_brand").replace("^", "").replace("$", "");
                                        ruleDeviceBrandsArray.add(req_device_brand);
                                    } else if (Description.equals(Utils.RUELS_MOBILE_CARRIER)) {
                                        String req_mobile_carrier = jsonObject.getString("req_mobile_carrier").replace("^", "").replace("$", "");
                                        ruleMobileCarrierArray.add(req_mobile_carrier);
                                    }
                                }
                            }
                            // Each check can only clear allowOffer, so any single failing category
                            // rejects the offer.
                            if (ruleLanguageArray.size() > 0) {
                                // With the allow action the device value must appear in the list;
                                // with any other action it must not. The same pattern repeats for
                                // each category below.
                                if (ruleActions.get(Utils.RUELS_LANGUAGE).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleLanguageArray.contains(Utils.deviceLanguage)) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                } else {
                                    if (ruleLanguageArray.contains(Utils.deviceLanguage)) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                }
                            }
                            if (ruleConnectionTypeArray.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_CONNECTION_TYPE).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleConnectionTypeArray.contains(Utils.deviceConnectiontype)) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                } else {
                                    if (ruleConnectionTypeArray.contains(Utils.deviceConnectiontype)) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                }
                            }
                            if (ruleDeviceBrandsArray.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_DEVICE_BRANDS).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleDeviceBrandsArray.contains(Utils.deviceManufacturer)) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                } else {
                                    if (ruleDeviceBrandsArray.contains(Utils.deviceManufacturer)) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                }
                            }
                            // ruleDeviceOS holds the version of the offer's O/S version rule. Text
                            // that is not a number makes parseInt throw NumberFormatException,
                            // which the handler below treats as a parse error.
                            if (!ruleDeviceOS.equals("")) {
                                // With allow, the offer is kept only when the device version is at
                                // most the rule version: rule 21 and device 23 gives 21 < 23, so
                                // the offer is rejected. With any other action, rule 23 and device
                                // 23 gives 23 >= 23, so it is rejected as well.
                                int ruleDeviceOSVersion = Integer.parseInt(ruleDeviceOS);
                                if (ruleActions.get(Utils.RUELS_DEVICE_OS_VERSION).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (ruleDeviceOSVersion < Utils.devicesVersion) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                } else {
                                    if (ruleDeviceOSVersion >= Utils.devicesVersion) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                }
                            }
                            if (ruleOperatingSystems.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_OPERATING_SYSTEMS).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleOperatingSystems.contains(Utils.deviceType)) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                } else {
                                    if (ruleOperatingSystems.contains(Utils.deviceType)) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                }
                            }
                            if (ruleMobileCarrierArray.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_MOBILE_CARRIER).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleMobileCarrierArray.contains(Utils.servicePovider)) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                } else {
                                    if (ruleMobileCarrierArray.contains(Utils.servicePovider)) {
                                        if (allowOffer != false) {
                                            allowOffer = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A non-"null" errorMessage leaves error false but sets the verdict to
                    // rejected, so onPostExecute takes the remove-and-retry path instead of the
                    // parse-error path.
                    allowOffer = false;
                }
            } catch (JSONException | NumberFormatException e) {
                // Both malformed JSON and a non-numeric O/S version end up here. The offer is then
                // treated as failed and is removed and retried in onPostExecute.
                error = true;
                showLog(mcontext.getString(R.string.error_parsing_data), mcontext.getString(R.string.error_parsing_data_dis));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!error) {
                // Publishing copies the chosen offer's name, description and thumbnail into the
                // shared Utils fields and builds the click-tracking URL from OfferID and the
                // affiliate ID.
                if (allowOffer) {
                    Utils.CURRENT_INTERSTITIAL_TRACKING_URL = "http://tracking.adnetwork.example/aff_c?offer_id=" + OfferID + "&aff_id=" + Utils.AFFILIATE_ID;
                    Utils.CURRENT_INTERSTITIAL_APP_NAME = Utils.offerInterstitialGetSet.get(offerIndex).getOffer_name();

                    Log.e("TAG", "URL desc : " + Utils.offerInterstitialGetSet.get(offerIndex).getOffer_description());

                    Utils.CURRENT_INTERSTITIAL_APP_DISCRIPTION = Utils.offerInterstitialGetSet.get(offerIndex).getOffer_description();
                    Utils.CURRENT_INTERSTITIAL_APP_ICONE = Utils.offerInterstitialGetSet.get(offerIndex).getOffer_thumbnail();
                    // 2 is stored only after all the CURRENT_INTERSTITIAL fields are filled, so
                    // any reader that waits for this value sees a complete offer.
                    Utils.INTERSTITIAL_AD_PRESNT = 2;

                    showLog(mcontext.getString(R.string.load_ad_interstitial), mcontext.getString(R.string.load_ad_interstitial_dis));
                } else {
                    // Same guard as in the thumbnail stage: with one offer left it stays in the
                    // list and only the flag is cleared.
                    if (Utils.offerInterstitialGetSet.size() > 1) {
                        Utils.offerInterstitialGetSet.remove(offerIndex);
                        Utils.offerInterstitialGetSet.trimToSize();
                        checkMethod(mcontext);
                    } else {
                        Utils.INTERSTITIAL_AD_PRESNT = 0;
                    }
                }

            } else {
                // A parse error is handled like a rejection: the offer is dropped and another one
                // is picked while more than one remains.
                if (Utils.offerInterstitialGetSet.size() > 1) {
                    Utils.offerInterstitialGetSet.remove(offerIndex);
                    Utils.offerInterstitialGetSet.trimToSize();
                    checkMethod(mcontext);
                } else {
                    Utils.INTERSTITIAL_AD_PRESNT = 0;
                }
            }
        }
    }

    /**
     * Fetches the creative files for the current OfferID, picks one at random, and stores its URL
     * and tracking link in Utils.
     */
    public static class getOfferInterstitialAsyncTask extends AsyncTask<Void, Void, Void> {

        String bannerUrl;
        String jsonResponse;
        Boolean error = false;
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            ServiceHandler sh = new ServiceHandler();
            // Builds the URL the same way as the rule stage, with OfferID in place of "***".
            String URL = Utils.makeInterstitialImageUrl().replace("***", OfferID);
            jsonResponse = sh.makeServiceCall(URL, 1);
            try {

                // Walks response.data.data. Any missing level throws JSONException rather than
                // returning null, so such replies end in the parse-error handler.
                jsonObject = new JSONObject(jsonResponse).getJSONObject("response").getJSONObject("data").getJSONObject("data");
                if (jsonObject != null) {

                    Random rand = new Random();

                    // Same pick as for offers, each key as likely. An empty data object makes
                    // nextInt throw.
                    int index = rand.nextInt(jsonObject.length());

                    // Counts the keys in iteration order to find the one at the randomly chosen
                    // position.
                    int i = 0;
                    Iterator<String> keys = jsonObject.keys();

                    while (keys.hasNext()) {
                        // advance on every pass so the loop ends; only the key at the chosen index is used
                        String dynamicKey = keys.next();
                        if (i == index) {
                            // Each entry must hold an OfferFile object with a url; if it does not,
                            // the JSONException makes the whole stage fail.
                            Utils.CURRENT_INTERSTITIAL_URL = jsonObject.getJSONObject(dynamicKey).getJSONObject("OfferFile").getString("url");
                            Utils.CURRENT_INTERSTITIAL_TRACKING_URL = "http://tracking.adnetwork.example/aff_c?offer_id=" + OfferID + "&aff_id=" + Utils.AFFILIATE_ID;
                        }
                        i = i + 1;
                    }
                } else {
                    error = true;
                    showLog(mcontext.getString(R.string.error_server_data), mcontext.getString(R.string.error_server_data_dis));
                }
            } catch (JSONException e) {
                error = true;
                showLog(mcontext.getString(R.string.error_parsing_data), mcontext.getString(R.string.error_parsing_data_dis));

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!error) {
                // Marks success without touching the offer list; the URL fields were already
                // filled during the background step.
                Utils.INTERSTITIAL_AD_PRESNT = 2;
                showLog(mcontext.getString(R.string.load_ad_interstitial), mcontext.getString(R.string.load_ad_interstitial_dis));
            } else {
                // As in the other stages, the last remaining offer is never removed.
                if (Utils.offerInterstitialGetSet.size() > 1) {
                    Utils.offerInterstitialGetSet.remove(offerIndex);
                    Utils.offerInterstitialGetSet.trimToSize();
                    checkMethod(mcontext);
                } else {
                    Utils.INTERSTITIAL_AD_PRESNT = 0;
                }
            }
        }
    }

    /**
     * Writes at error level, using the first string as the log tag and the second as the message.
     */
    private static void showLog(String tag, String message) {
        Log.e(tag, message);
    }

}
