/*
 * Screens the offers in Utils.tempOfferWallGetSet one at a time, starting at Utils.GETSET_INDEX,
 * and removes those that should not be shown. For the offer at the shared cursor getsetIndex,
 * getOfferThumbAsyncTask fetches and stores its thumbnail URL, and its onPostExecute starts
 * getOfferRuleAsyncTask, which fetches the offer's targeting rules and checks them against device
 * values held in Utils. Each offer is marked with offer_view 0 to keep or 1 to hide, then the rule
 * task advances the cursor and calls checkMethod again, so the tasks form a sequential chain with
 * one request in flight at a time. The rule lists, allowOffer, OfferID and mContext are static
 * fields shared by both tasks, so a second chain started while one runs would share and overwrite
 * them. After the last offer, hidden entries are removed and OfferWallAD.onLodadCompleted is
 * called when Utils.loadMore is set.
 */
package com.sybenex.sdk.getOffer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sybenex.sdk.OfferWallAD;
import com.sybenex.sdk.R;
import com.sybenex.sdk.utils.ServiceHandler;
import com.sybenex.sdk.utils.Utils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOfferWall {
    static String OfferID;
    static Context mContext;
    static RequestQueue mVolleyQueue;

    static StringRequest jsonRequest;
    static int offerIndex;
    /**
     * Cursor into Utils.tempOfferWallGetSet for the offer being processed; both tasks read it, and
     * only getOfferRuleAsyncTask.onPostExecute advances it.
     */
    static int getsetIndex = 0;
    boolean isConnectionAllow = true;


    /**
     * Values collected from the current offer's rules, one list per category;
     * getOfferRuleAsyncTask.onPreExecute replaces them with empty lists before each offer, so
     * rules never carry over between offers.
     */
    static ArrayList<String> ruleLanguageArray;
    static ArrayList<String> ruleConnectionTypeArray;
    static ArrayList<String> ruleDeviceBrandsArray;
    static ArrayList<String> ruleWebBrowsersArray;
    static ArrayList<String> ruleOperatingSystems;
    /**
     * Version text from a device OS version rule, or empty when the offer has none; each such rule
     * overwrites it, so only the last one counts.
     */
    static String ruleDeviceOS = "";
    static ArrayList<String> ruleMobileCarrierArray;
    /**
     * Verdict of the rule check for the current offer. A rule category can only turn it from true
     * to false.
     */
    static Boolean allowOffer = true;

    /**
     * Entry point that resumes screening at Utils.GETSET_INDEX and does nothing when no offer
     * exists at that position. The context is kept in a static field because the tasks use it
     * later for error strings.
     */
    public static void getOfferWall(Context context) {
        mContext = context;
        getsetIndex = Utils.GETSET_INDEX;

        if (Utils.tempOfferWallGetSet.size() > getsetIndex) {
            checkMethod(mContext);
        }
    }

    /**
     * Starts one step of the chain for the offer at getsetIndex. Without a network connection it
     * sets Utils.OFFERWALL_AD_PRESNT to 0 and logs, and the chain stops there, leaving the
     * remaining offers unmarked.
     */
    public static void checkMethod(Context mContext) {

        if (Utils.isInternetPresent(mContext)) {
            // This checks only that the list is non-empty; callers keep getsetIndex in range.
            if (Utils.tempOfferWallGetSet.size() > 0) {
                new getOfferThumbAsyncTask().execute();
            }
        } else {
            Utils.OFFERWALL_AD_PRESNT = 0;
            showLog(mContext.getString(R.string.error_internet),
                    mContext.getString(R.string.error_internet_dis));
        }
    }

    /**
     * Fetches the thumbnail for the offer at getsetIndex, stores it on the offer, and records in
     * error whether that failed; it always hands on to the rule task.
     */
    public static class getOfferThumbAsyncTask extends AsyncTask<Void, Void, Void> {

        JSONArray jsonArray;
        JSONObject jsonObject;
        String jsonResponse;
        Boolean error = false;
        String Url;

        @Override
        protected void onPreExecute() {
            // The offer ID is appended directly to the thumbnail base URL; this is built on the UI
            // thread before the request runs.
            Url = Utils.makeOfferThumeUrl() + Utils.tempOfferWallGetSet.get(getsetIndex).getOffer_ID();
            Log.e("tag", "getOfferThumbAsyncTask" + Url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            jsonResponse = sh.makeServiceCall(Url, 1);
            try {
                // Expects a body shaped as response.data[]; a missing level throws JSONException
                // and marks the thumbnail as failed.
                jsonArray = new JSONObject(jsonResponse).getJSONObject("response").getJSONArray("data");
                if (jsonArray.length() > 0) {
                    try {
                        // Only the first data entry is read, and its Thumbnail member must be an
                        // object; optJSONObject returns null otherwise, which counts as an error.
                        jsonObject = jsonArray.getJSONObject(0).optJSONObject("Thumbnail");
                        if (jsonObject != null) {
                            Iterator<String> keys = jsonObject.keys();
                            // The first key the iterator yields is taken; an empty Thumbnail
                            // object makes next throw, which the inner catch turns into an error.
                            String key = keys.next();
                            JSONObject keyObject = jsonObject.getJSONObject(key);
                            // Spaces become %20 so the stored value can be used as a URL; other
                            // characters are left unchanged.
                            Utils.tempOfferWallGetSet.get(getsetIndex).setOffer_thumbnail(
                                    keyObject.getString("thumbnail").replace(" ", "%20"));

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
                // Every failure path only sets error; onPostExecute turns that into a hidden
                // offer.
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A failed thumbnail hides the offer; a success marks it visible for now, but the rule
            // task can still hide it.
            if (!error) {
                Utils.tempOfferWallGetSet.get(getsetIndex).setOffer_view(0);
            } else {
                Utils.tempOfferWallGetSet.get(getsetIndex).setOffer_view(1);
            }
            // The rule task starts even after a failure, because it is the step that advances
            // getsetIndex and continues the chain.
            new getOfferRuleAsyncTask().execute();
        }


    }


    /**
     * Fetches the targeting rules for the offer at getsetIndex, collects their values per
     * category, and compares each category with the device; the verdict ends in allowOffer, and
     * onPostExecute moves the chain to the next offer.
     */
    public static class getOfferRuleAsyncTask extends AsyncTask<Void, Void, Void> {

        JSONArray jsonArray;
        JSONObject jsonObject;
        String jsonResponse;
        Boolean error = false;

        @Override
        protected void onPreExecute() {

            // Reading the ID and resetting the shared lists on the UI thread before doInBackground
            // keeps the background step working only on this offer's state.
            OfferID = Utils.tempOfferWallGetSet.get(getsetIndex).getOffer_ID();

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
        protected Void doInBackground(Void... params) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            // Making a request to url and getting response
            String URL = Utils.makeRuleTargetingOfferUrl().replace("***", OfferID);
            // The offer ID replaces the *** placeholder in the rule URL template.
            jsonResponse = sh.makeServiceCall(URL, 1);

            try {
                // getString throws JSONException if response or errorMessage is absent, which
                // marks the whole step as an error.
                String errorMessage = new JSONObject(jsonResponse).getJSONObject("response")
                        .getString("errorMessage");
                // The server reports no error as the text "null". Any other message refuses the
                // offer.
                if (errorMessage.equals("null")) {
                    // Reset per offer here, since the static value otherwise still holds the
                    // previous offer's verdict.
                    allowOffer = true;
                    // A response with no data member, or an empty data array, leaves the offer
                    // allowed because no rule is checked.
                    if (new JSONObject(jsonResponse).getJSONObject("response").has("data")) {

                        jsonArray = new JSONObject(jsonResponse).getJSONObject("response")
                                .getJSONArray("data");

                        String ruleAction = null;
                        // each category is judged with the action of its own rules
                        HashMap<String, String> ruleActions = new HashMap<>();
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i).getJSONObject("rule");
                                ruleAction = jsonArray.getJSONObject(i).getString("action");
                                String source = jsonObject.getString("source");

                                // Preset rules are keyed by their category and other rules by
                                // their description. Both kinds store their action in ruleActions
                                // under that key, so a later rule with the same key overrides an
                                // earlier rule's action.
                                if (source.equals(Utils.RUELS_SOURCE_PRESET)) {
                                    String category = jsonObject.getString("category");
                                    ruleActions.put(category, ruleAction);
                                    if (category.equals(Utils.RUELS_LANGUAGE)) {
                                        // The ^ and $ characters are stripped so the value can
                                        // match the device language by exact equality in contains.
                                        String req_language = jsonObject.getString("req_language")
                                                .replace("^", "").replace("$", "");
                                        ruleLanguageArray.add(req_language);
                                    } else if (category.equals(Utils.RUELS_CONNECTION_TYPE)) {
                                        String name = jsonObject.getString("name");
                                        ruleConnectionTypeArray.add(name);
                                    } else if (category.equals(Utils.RUELS_DEVICE_BRANDS)) {
                                        String req_device_brand = jsonObject.getString("req_device_brand")
                                                .replace("^", "").replace("$", "");
                                        ruleDeviceBrandsArray.add(req_device_brand);
                                    } else if (category.equals(Utils.RUELS_WEB_BROWSERS)) {
                                        String req_browser_name = jsonObject.getString("name");
                                        ruleWebBrowsersArray.add(req_browser_name);
                                    } else if (category.equals(Utils.RUELS_OPERATING_SYSTEMS)) {
                                        String req_operating_systems = jsonObject.getString("name");
                                        ruleOperatingSystems.add(req_operating_systems);
                                    }
                                } else {
                                    String description = jsonObject.getString("description");
                                    ruleActions.put(description, ruleAction);

                                    if (description.equals(Utils.RUELS_DEVICE_OS_VERSION)) {
                                        String req_device_os_version = jsonObject.getString("name");
                                        // Keeps the text after the last slash; with no slash
                                        // lastIndexOf gives -1 and the whole name is kept.
                                        ruleDeviceOS = req_device_os_version
                                                .substring(req_device_os_version.lastIndexOf("/") + 1);
                                    } else if (description.equals(Utils.RUELS_DEVICE_BRANDS)) {
                                        // Brand rules of both kinds land in the same list and
                                        // under the same ruleActions key, so they are judged
                                        // together with one action.
                                        String req_device_brand = jsonObject.getString("req_device_brand")
                                                .replace("^", "").replace("$", "");
                                        ruleDeviceBrandsArray.add(req_device_brand);
                                    } else if (description.equals(Utils.RUELS_MOBILE_CARRIER)) {
                                        String req_mobile_carrier = jsonObject.getString("req_mobile_carrier")
                                                .replace("^", "").replace("$", "");
                                        ruleMobileCarrierArray.add(req_mobile_carrier);
                                    }
                                }

                            }
                            // Each category follows one pattern: with the allow action the offer
                            // survives only if the device value is in the list, and with any other
                            // action it is rejected if the device value is in the list. For
                            // example, language rules en and fr with allow and a device language
                            // of de set allowOffer to false.
                            if (ruleLanguageArray.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_LANGUAGE).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleLanguageArray.contains(Utils.deviceLanguage) && allowOffer) {
                                        allowOffer = false;
                                    }
                                } else {
                                    if (ruleLanguageArray.contains(Utils.deviceLanguage) && allowOffer) {
                                        allowOffer = false;
                                    }
                                }
                            }
                            if (ruleConnectionTypeArray.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_CONNECTION_TYPE).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleConnectionTypeArray.contains(Utils.deviceConnectiontype) && allowOffer) {
                                        allowOffer = false;
                                    }
                                } else {
                                    if (ruleConnectionTypeArray.contains(Utils.deviceConnectiontype) && allowOffer) {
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
                                // ruleDeviceOS holds the text after the last "/" of the rule name.
                                // For "android/21" it is "21". Text that is not a number makes
                                // parseInt throw NumberFormatException, which the handler below
                                // treats as a parse error.
                                int ruleDeviceOSVersion = Integer.parseInt(ruleDeviceOS);
                                // With allow, the offer is rejected when the device version is
                                // above the rule version; otherwise it is rejected when the device
                                // version is at or below it. For a rule of 21 and a device version
                                // of 23, allow rejects because 21 < 23, while the other action
                                // keeps the offer.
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
                            // Operating system rules are compared with Utils.deviceType.
                            if (ruleOperatingSystems.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_OPERATING_SYSTEMS).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleOperatingSystems.contains(Utils.deviceType) && allowOffer) {
                                        allowOffer = false;
                                    }
                                } else {
                                    if (ruleOperatingSystems.contains(Utils.deviceType) && allowOffer) {
                                        allowOffer = false;
                                    }
                                }
                            }
                            // Carrier rules are compared with Utils.servicePovider.
                            if (ruleMobileCarrierArray.size() > 0) {
                                if (ruleActions.get(Utils.RUELS_MOBILE_CARRIER).equals(Utils.RUELS_ACTION_ALLOW)) {
                                    if (!ruleMobileCarrierArray.contains(Utils.servicePovider) && allowOffer) {
                                        allowOffer = false;
                                    }
                                } else {
                                    if (ruleMobileCarrierArray.contains(Utils.servicePovider) && allowOffer) {
                                        allowOffer = false;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A non-null errorMessage refuses the offer without looking at any rules.
                    allowOffer = false;
                }
            } catch (JSONException | NumberFormatException e) {
                // error makes onPostExecute hide the offer whatever allowOffer holds.
                error = true;
                // This runs on the background thread and uses the static mContext to read the
                // strings.
                showLog(mContext.getString(R.string.error_parsing_data),
                        mContext.getString(R.string.error_parsing_data_dis));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Nothing is marked or advanced if the cursor is already past the end of the list.
            if (getsetIndex < Utils.tempOfferWallGetSet.size()) {
                if (!error) {
                    // The offer is shown only when the rules allow it and the thumbnail step did
                    // not already hide it; for example a good thumbnail with allowOffer false ends
                    // with offer_view 1.
                    if (allowOffer && !(Utils.tempOfferWallGetSet.get(getsetIndex).getOffer_view() == 1)) {
                        Utils.tempOfferWallGetSet.get(getsetIndex).setOffer_view(0);
                    } else {
                        Utils.tempOfferWallGetSet.get(getsetIndex).setOffer_view(1);
                    }
                } else {
                    Utils.tempOfferWallGetSet.get(getsetIndex).setOffer_view(1);
                }

                // While offers remain, the cursor advances and checkMethod starts the next
                // thumbnail task, so the chain continues through each onPostExecute.
                if (getsetIndex < Utils.tempOfferWallGetSet.size() - 1) {
                    getsetIndex++;
                    Utils.OFFERWALL_AD_PRESNT = 1;
                    checkMethod(mContext);
                } else {
                    // Reached after the last offer; status 2 marks that screening finished.
                    Utils.OFFERWALL_AD_PRESNT = 2;
                    // Drop offers that were marked as hidden
                    for (int i = Utils.GETSET_INDEX; i < Utils.tempOfferWallGetSet.size(); i++) {
                        // Only offers from Utils.GETSET_INDEX on are screened, so earlier entries
                        // are left alone.
                        if ((Utils.tempOfferWallGetSet.get(i).getOffer_view() == 1)) {
                            Utils.tempOfferWallGetSet.remove(i);
                            // After a removal the following offers shift left, so i is decremented
                            // to re-check the same position. With views 1, 1, 0 from index 0, both
                            // hidden offers are removed at i = 0 and the kept offer ends at index
                            // 0.
                            i--;
                        }
                    }
                    // The completion callback fires only when Utils.loadMore is set.
                    if (Utils.loadMore) {
                        OfferWallAD.onLodadCompleted();
                    }

                }
            }
        }
    }

    /**
     * Logs at error level, using the first argument as the tag.
     */
    private static void showLog(String tag, String errorDis) {
        Log.e(tag, errorDis);
    }

}//GetOfferWall Class_End
