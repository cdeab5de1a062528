/*
 * Loads interstitial offers from the server into the shared list Utils.offerInterstitialGetSet,
 * then calls GetInterstitial.getOfferInterstitial. getOfferData saves the context in a static
 * field and either reuses a non-empty list or calls checkMethod, which starts getOfferAsyncTask
 * only when a connection is present. The task fetches and parses on a background thread, keeping
 * each offer's id, its name cut before "[" and its description cut before "</br>". onPostExecute
 * then hands off to GetInterstitial, or clears the list and reschedules checkMethod after
 * Utils.REFRESH_RATE. Without a connection it sets Utils.INTERSTITIAL_AD_PRESNT to 0 and logs.
 */
package com.sybenex.sdk.networkcall;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.sybenex.sdk.R;
import com.sybenex.sdk.getOffer.GetInterstitial;
import com.sybenex.sdk.getset.OfferInterstitialGetSet;
import com.sybenex.sdk.utils.ServiceHandler;
import com.sybenex.sdk.utils.Utils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferInterstitialNetworkCall {

    static RequestQueue mVolleyQueue;
    /**
     * Written by getOfferData and read by the task and its delayed retry, so the latest caller's
     * context is used throughout.
     */
    static Context mcontext;
    static StringRequest jsonRequest;

    public static void getOfferData(Context context) {

        mcontext = context;

        // Offers already in the list are reused and no request is made; only an empty list
        // triggers a fetch.
        if (Utils.offerInterstitialGetSet.size() > 0) {
            GetInterstitial.getOfferInterstitial(mcontext);
        } else {
            checkMethod(mcontext);
        }
    }

    public static void checkMethod(Context context) {
        if (Utils.isInternetPresent(context))
            new getOfferAsyncTask().execute();
        else {
            Utils.INTERSTITIAL_AD_PRESNT = 0;
            showLog(context.getString(R.string.error_internet), context.getString(R.string.error_internet_dis));
        }
    }

    private static void showLog(String tag, String message) {
        Log.e(tag, message);
    }

    public static class getOfferAsyncTask extends AsyncTask<Void, Void, Void> {
        String jsonResponse;
        JSONObject jsonObject;
        Boolean error = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            // Uses the same URL and call as the banner request; only the fields read from each
            // offer differ.
            jsonResponse = sh.makeServiceCall(Utils.makeOfferUrl(), 1);

            try {

                jsonObject = new JSONObject(jsonResponse).getJSONObject("response").getJSONObject("data");

                if (jsonObject != null) {
                    Iterator<String> keys = jsonObject.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();

                        JSONObject keyObject;

                        keyObject = jsonObject.getJSONObject(key).getJSONObject("Offer");

                        String offerNameTemp = keyObject.getString("name");

                        // Keeps the text before the first "[", e.g. "Foo [x]" gives "Foo "; a name
                        // without "[" is kept whole.
                        String appName = offerNameTemp.indexOf("[") < 0 ? offerNameTemp
                                : offerNameTemp.substring(0, offerNameTemp.indexOf("["));
                        // Keeps the text before the first "</br>"; for example, "Play
                        // now</br>Free" gives "Play now". A description that starts with "</br>"
                        // gives an empty string, and one without it is kept whole.
                        String appDescription = (keyObject.getString("description").split("</br>")[0]);

                        OfferInterstitialGetSet interstitialGetSet = new OfferInterstitialGetSet();

                        interstitialGetSet.setOffer_ID(keyObject.getString("id"));
                        interstitialGetSet.setOffer_name(appName);
                        interstitialGetSet.setOffer_description(appDescription);

                        // Entries are appended, so a fetch adds to whatever the list already
                        // holds; getOfferData only fetches when the list is empty.
                        Utils.offerInterstitialGetSet.add(interstitialGetSet);

                    }
                } else {
                    error = true;
                    Utils.INTERSTITIAL_AD_PRESNT = 0;
                    showLog(mcontext.getString(R.string.error_server_data), mcontext.getString(R.string.error_server_data_dis));
                }
            } catch (JSONException e) {
                error = true;
                Utils.INTERSTITIAL_AD_PRESNT = 0;
                showLog(mcontext.getString(R.string.error_parsing_data), mcontext.getString(R.string.error_parsing_data_dis));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On failure the offers read so far are dropped and the request starts again after
            // the refresh interval.
            if (!error)
                GetInterstitial.getOfferInterstitial(mcontext);
            else {
                Utils.offerInterstitialGetSet.clear();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkMethod(mcontext);
                    }
                }, Utils.REFRESH_RATE);
            }
        }
    }

}
