/*
 * Shows the manga whose keys are stored under RECENT in AppConfig, with MoPub native ads mixed
 * into the list. Each resume starts RecentLoadTask, which loads every stored key through
 * MangaStore off the main thread. The task puts the results, in stored order, into the list the
 * adapter reads. The clear menu action empties both the stored list and the shown list at once,
 * without a reload.
 */
package com.zalratec.manga_indo2.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.adapter.MangaListAdapter;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaStore;

import java.util.ArrayList;

public class RecentFragment extends Fragment {

    /**
     * Backing list of the adapter. It is filled and cleared in place, so the adapter keeps the
     * same object.
     */
    private ArrayList<Manga> recentItems;
    private ListView listView;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    /**
     * Spinner row shown until the first load finishes, then removed.
     */
    private View footerView;

    /**
     * Returns a new instance of this fragment.
     */
    public static RecentFragment newInstance() {
        RecentFragment fragment = new RecentFragment();
        return fragment;
    }

    public RecentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);

        // Needed for the clear-history menu action to reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        recentItems = new ArrayList<Manga>();
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaListAdapter(getActivity(), recentItems, -1);
        // Added before setAdapter, which older Android versions require for footer views.
        listView.addFooterView(footerView);

        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mainImageId(R.id.native_main_image)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // The ListView uses this wrapping adapter; it inserts native ads at positions supplied by
        // the ad server.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        // Ads are requested only while the remove-ads flag is off.
        if (!AppConfig.adsRemoved) {
            RequestParameters requestParameters = new RequestParameters.Builder()
                    .build();
            adAdapter.loadAds("YOUR_AD_UNIT_ID", requestParameters);
        }
        // Reloads on every resume so the list follows changes to the stored keys.
        new RecentLoadTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        int id = item.getItemId();

        if (id == R.id.action_clear) {
            //clear history
            ArrayList<String> cachedKeys = new ArrayList<String>();
            AppConfig.getInstance(getActivity()).putList("RECENT", cachedKeys);
            recentItems.clear();
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires MainActivity as the host; any other activity throws
        // ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
    }

    private class RecentLoadTask extends AsyncTask<String, Integer, ArrayList<Manga>> {

        protected void onPreExecute() {
        }

        protected ArrayList<Manga> doInBackground(String... params) {

            ArrayList<Manga> recent = new ArrayList<Manga>();

            try {
                // Keys keep their stored order; ones that MangaStore cannot load come back null
                // and are skipped.
                ArrayList<String> cachedKeys = AppConfig.getInstance(getActivity()).getList("RECENT");
                for (String key: cachedKeys) {
                    Manga item = MangaStore.loadManga(key);
                    if (item != null) {
                        recent.add(item);
                    }
                }
            }catch (Exception e) {
                // On failure, the entries loaded so far are still returned and shown.
                e.printStackTrace();
            };
            return recent;
        }

        @Override
        protected void onPostExecute(ArrayList<Manga> recent) {
            showRecent(recent);
        }

        protected void showRecent(ArrayList<Manga> recent) {
            // Clearing and then adding keeps the same list object that the adapter holds.
            recentItems.clear();
            recentItems.addAll(recent);
            adapter.notifyDataSetChanged();
            // The footer goes after the first load; later reloads find no footer and skip this.
            if (listView.getFooterViewsCount() > 0){
                listView.removeFooterView(footerView);
            }
        }
    }
}
