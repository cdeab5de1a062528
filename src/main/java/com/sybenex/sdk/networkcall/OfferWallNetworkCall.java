/*
 * Loads one page of offer-wall offers, keeps only those whose category ids pass a filter, and
 * appends them to the shared list Utils.tempOfferWallGetSet. getOfferData always calls checkMethod
 * with no cache check, and checkMethod starts getOfferWallAsyncTask only when a connection is
 * present. The task records the list size before the page, fetches the URL for Utils.PAGE on a
 * background thread, and builds a TempOfferWallGetSet for each accepted offer. onPostExecute
 * passes a good page to GetOfferWall.getOfferWall; on failure it trims the list back to its
 * earlier size.
 */
package com.sybenex.sdk.networkcall;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sybenex.sdk.OfferWallAD;
import com.sybenex.sdk.R;
import com.sybenex.sdk.getOffer.GetOfferWall;
import com.sybenex.sdk.getset.TempOfferWallGetSet;
import com.sybenex.sdk.utils.ServiceHandler;
import com.sybenex.sdk.utils.Utils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallNetworkCall {
    
    static RequestQueue mVolleyQueue;
    /**
     * Set by getOfferData and read by the task to resolve error strings and to call GetOfferWall.
     */
    static Context mContext;
    static StringRequest jsonRequest;
    
    public static void getOfferData(Context context) {
        mContext = context;
        checkMethod(mContext);
    }
    
    public static void checkMethod(Context context) {
        if (Utils.isInternetPresent(context))
            new getOfferWallAsyncTask().execute();
        else {
            // Without a connection only this flag and a log entry change; the task does not run
            // and GetOfferWall is not called.
            Utils.OFFERWALL_AD_PRESNT = 0;
            showLog(context.getString(R.string.error_internet), context.getString(R.string.error_internet_dis));
        }
    }
    
    private static void showLog(String tag, String message) {
        Log.e(tag, message);
    }
    
    public static class getOfferWallAsyncTask extends AsyncTask<Void, Void, Void> {
        String jsonResponse;
        JSONObject jsonObject;
        Boolean error = false;
        
        @Override
        protected void onPreExecute() {
            // Saves the list size before this page adds rows, so a failed page can remove exactly
            // its own rows in onPostExecute. For example, 10 rows before and 3 added gives
            // subList(10, 13) to clear.
            Utils.GETSET_INDEX = Utils.tempOfferWallGetSet.size();
            super.onPreExecute();
        }
        
        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            // The URL carries a "***" placeholder that becomes the page number; for example,
            // Utils.PAGE 2 puts "2" in its place.
            String URL = Utils.makeOfferWallUrl().replace("***", Utils.PAGE+"");
            Log.e("Offerurl",URL);
            jsonResponse = sh.makeServiceCall(URL, 1);
            
            try {
                
                // Offers sit one level deeper here than in the banner and interstitial calls,
                // under response.data.data.
                jsonObject = new JSONObject(jsonResponse).getJSONObject("response").getJSONObject("data").getJSONObject("data");
                
                if (jsonObject != null) {
                    Iterator<String> keys = jsonObject.keys();
                    
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject keyObject;
                        keyObject = jsonObject.getJSONObject(key).getJSONObject("Offer");
                        TempOfferWallGetSet offerWallGetSet = new TempOfferWallGetSet();
                        String appName="";
                        String appSize="";
                        String appCategory="";
                        String keyName = keyObject.getString("name");
                        // Keeps the text before the first "["; a name without "[" is kept whole.
                        appName = keyName.indexOf("[") < 0 ? keyName : keyName.substring(0, keyName.indexOf("["));
                        // Default size when the name has no "*" after its first character.
                        appSize="5 MB";
                        try
                        {
                            int index = keyName.lastIndexOf("*");
                            // Index 0 is excluded, so a name beginning with "*" keeps the default.
                            // For example, "Quiz [x] *8 MB" gives "8 MB".
                            if (index > 0) {
                                appSize=  keyName.substring(keyName.lastIndexOf("*") + 1);
                            }
                        }catch (Exception e){}
                        // Each offer must also carry an "OfferCategory" object; if one is missing,
                        // the JSONException ends the whole page as failed.
                        JSONObject keyOfferObject = jsonObject.getJSONObject(key).getJSONObject("OfferCategory");
                        Iterator<String> keysOfferCat = keyOfferObject.keys();
                        String keyofferid;
                        appCategory = "APP";
                        String keyoffer;
                        Boolean toSave = false;
                        ArrayList<String> lstTemp = new ArrayList<String>();
                        while (keysOfferCat.hasNext()) {
                            keyoffer = keysOfferCat.next();
                            keyofferid  = keyOfferObject.getJSONObject(keyoffer).getString("id");
                            lstTemp.add(keyofferid);
                            Log.e("OfferWalNetworkCall", "keyofferid  :" + keyofferid);
                        }
                        // An offer is kept only when its category ids include Utils.adfilter, "4",
                        // and at least one of "33" or "6". "33" wins over "6", so ids {adfilter,
                        // 4, 33, 6} give "APP" and {adfilter, 4, 6} give "GAME". Offers that fail
                        // any test are skipped without error.
                        if ((lstTemp.indexOf(Utils.adfilter) != -1)) {
                            if ((lstTemp.indexOf("4") != -1)) {
                                if ((lstTemp.indexOf("33") != -1) || (lstTemp.indexOf("6") != -1)) {
                                    toSave = true;
                                    if ((lstTemp.indexOf("33") != -1))
                                        appCategory = "APP";
                                    else if ((lstTemp.indexOf("6") != -1))
                                        appCategory = "GAME";
                                }
                            }
                        }
                        Log.e("OfferWalNetworkCall ", "toSave  :" + toSave );
                        // Thumbnail and view count are not set, so saved rows keep null and 0
                        // there.
                        if (toSave) {
                            offerWallGetSet.setOffer_category(appCategory);
                            offerWallGetSet.setOffer_ID(keyObject.getString("id"));
                            offerWallGetSet.setOffer_name(appName);
                            offerWallGetSet.setOffer_size(appSize);
                            Utils.tempOfferWallGetSet.add(offerWallGetSet);
                        }
                        Log.e("TAG", "Utils.tempOfferWallGetSet size  :" + Utils.tempOfferWallGetSet.size());
                        
                    }
                } else {
                    error = true;
                    Utils.OFFERWALL_AD_PRESNT = 0;
                    showLog(mContext.getString(R.string.error_server_data), mContext.getString(R.string.error_server_data_dis));
                }
                
            } catch (JSONException e) {
                error = true;
                Utils.OFFERWALL_AD_PRESNT = 0;
                showLog(mContext.getString(R.string.error_parsing_data), mContext.getString(R.string.error_parsing_data_dis));
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // Unlike the other calls there is no retry; a failed page's rows read so far are
            // dropped unjudged, and after the first page the load-completed callback runs.
            if (!error)
                GetOfferWall.getOfferWall(mContext);
            else {
                // subList is a view, so clearing it removes those rows from
                // Utils.tempOfferWallGetSet itself; rows from earlier pages stay.
                Utils.tempOfferWallGetSet.subList(Utils.GETSET_INDEX, Utils.tempOfferWallGetSet.size()).clear();
                if (Utils.PAGE > 1)
                    OfferWallAD.onLodadCompleted();
            }
        }
    }
    
}
