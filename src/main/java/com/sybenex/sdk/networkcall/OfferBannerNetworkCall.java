/*
 * Loads banner offers from the server into the shared list Utils.offerBannerGetSet, then hands off
 * to GetBanner.getOfferBanner. getOfferData stores the context in a static field and either reuses
 * a non-empty list or calls checkMethod, which starts getOfferAsyncTask when a connection is
 * present. The task fetches and parses JSON on a background thread, recording each offer's id and
 * conversion cap. onPostExecute then runs on the main thread and either calls GetBanner or clears
 * the list and schedules checkMethod again after Utils.REFRESH_RATE. Without a connection it only
 * sets Utils.INTERSTITIAL_AD_PRESNT to 0 and logs.
 */
package com.sybenex.sdk.networkcall;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.sybenex.sdk.R;
import com.sybenex.sdk.getOffer.GetBanner;
import com.sybenex.sdk.getset.OfferBannerGetSet;
import com.sybenex.sdk.utils.ServiceHandler;
import com.sybenex.sdk.utils.Utils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferBannerNetworkCall {

    static RequestQueue mVolleyQueue;
    /**
     * Shared by the static methods and the task. Each getOfferData call overwrites it, so the task
     * and any delayed retry use the latest context.
     */
    static Context mcontext;
    static StringRequest jsonRequest;

    public static void getOfferData(Context context) {

        mcontext = context;

        // A non-empty list skips the network, so offers are fetched only while
        // Utils.offerBannerGetSet is empty.
        if (Utils.offerBannerGetSet.size() > 0) {
            GetBanner.getOfferBanner(mcontext);
        } else {
            checkMethod(mcontext);
        }
    }

    /**
     * Also the retry entry point from onPostExecute. When no connection is found here, no further
     * retry is scheduled.
     */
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
            jsonResponse = sh.makeServiceCall(Utils.makeOfferUrl(), 1);

            try {
                // Expects {"response":{"data":{...}}}, where each value of data holds an "Offer"
                // object. If a level is missing, getJSONObject throws JSONException and the run
                // counts as failed.
                jsonObject = new JSONObject(jsonResponse).getJSONObject("response").getJSONObject("data");

                if (jsonObject != null) {
                    Iterator<String> keys = jsonObject.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();

                        JSONObject keyObject;

                        // Any entry without an "Offer" object aborts the whole loop; entries added
                        // before it are dropped in onPostExecute.
                        keyObject = jsonObject.getJSONObject(key).getJSONObject("Offer");

                        OfferBannerGetSet offerBannerGetSet = new OfferBannerGetSet();

                        offerBannerGetSet.setOffer_ID(keyObject.getString("id"));
                        offerBannerGetSet.setOffer_conversion_cap(keyObject.getString("conversion_cap"));

                        Utils.offerBannerGetSet.add(offerBannerGetSet);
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
                GetBanner.getOfferBanner(mcontext);
            else {
                Utils.offerBannerGetSet.clear();
                // The Handler is created in onPostExecute, which runs on the main thread, so the
                // retry also starts there.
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
