/*
 * An activity that lists offer-wall entries from the shared Utils.tempOfferWallGetSet through
 * OfferWallListAdapter and fetches further pages as the user reaches the end. Two triggers,
 * LoadMoreListView's onLoadMore and the scroll listener's end check, both check Utils.loadMore,
 * set it, increment Utils.PAGE and call OfferWallNetworkCall.getOfferData. The static
 * onLodadCompleted refreshes the list and clears Utils.loadMore so the next page can be requested.
 * The list and adapter are static so onLodadCompleted can be called without an activity reference,
 * but it needs onCreate to have run first.
 */
package com.sybenex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sybenex.sdk.adapter.OfferWallListAdapter;
import com.sybenex.sdk.loadmorelistview.LoadMoreListView;
import com.sybenex.sdk.networkcall.OfferWallNetworkCall;
import com.sybenex.sdk.utils.Utils;

public class OfferWallAD extends Activity {

	static Context mContext;

	ImageView img_offerWall_close;
	LinearLayout lin_offerWall_provider;

	static LoadMoreListView list_offerwall;
	static OfferWallListAdapter offerWallListAdapter;

	public static int start = 0;
	public static int limit = 10;
	public static boolean loadingMore = false;

	private int mCurrentScrollState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.offer_view_list);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mContext = getApplicationContext();

		// Opening the wall always starts paging from page 1, whatever page a previous visit
		// reached.
		Utils.PAGE = 1;
		img_offerWall_close = findViewById(R.id.img_offerWall_close);
		img_offerWall_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
				// Reset again after leaving, so the next load or visit also starts at page 1.
				Utils.PAGE = 1;
			}
		});

		lin_offerWall_provider = findViewById(R.id.lin_offerWall_provider);
		lin_offerWall_provider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(Utils.adProviderURL)));
			}
		});

		list_offerwall = findViewById(R.id.list_offerwall);

		// CALL WHEN SCROLE AT END
		list_offerwall.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {

					// Utils.loadMore allows only one page request in flight; it stays true until
					// onLodadCompleted clears it.
					if (!Utils.loadMore) {
						Utils.loadMore = true;
						Utils.PAGE++;
						OfferWallNetworkCall.getOfferData(mContext);
					}
				}
		});
		
		list_offerwall.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Redraws every visible row once scrolling stops.
					view.invalidateViews();
				}
				mCurrentScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The end is reached when the visible rows cover the last item; for example, 5 + 5
				// == 10 with 10 items. The check also holds when the list has no rows (0 + 0 ==
				// 0).
				if (firstVisibleItem + visibleItemCount == totalItemCount && !Utils.loadMore) {
					new LoadMoreListView(getApplicationContext());
					Utils.loadMore = true;
					Utils.PAGE++;
					OfferWallNetworkCall.getOfferData(mContext);
				}
			}
		});
		// The adapter is built over whatever list object Utils.tempOfferWallGetSet refers to when
		// the activity opens.
		offerWallListAdapter = new OfferWallListAdapter(mContext, Utils.tempOfferWallGetSet);
		list_offerwall.setAdapter(offerWallListAdapter);
	}

	public static void onLodadCompleted() {
		// The footer is cleared before the adapter is refreshed, and the flag is reset last so no
		// new page is requested mid-refresh.
		list_offerwall.onLoadMoreComplete();		
		offerWallListAdapter.notifyDataSetChanged();
		
		Utils.loadMore = false;
	}
}
