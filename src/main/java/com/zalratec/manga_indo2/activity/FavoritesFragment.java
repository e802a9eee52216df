/*
 * Shows the user's favorite manga in a list with MoPub native ads mixed in, and lets the user
 * remove entries. Each time the fragment resumes, a background task loads the keys stored under
 * FAVORITES in AppConfig through MangaStore. It sorts them by a stored preference and copies them
 * into the list the adapter reads. The options menu switches the adapter in and out of selection
 * mode, and confirming removes the checked keys from the stored list and runs the load again.
 * onCreateView must run before onResume, because both use the list and adapters it creates.
 */
package com.zalratec.manga_indo2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FavoritesFragment extends Fragment {

    /**
     * Backing list shared with the adapter. The load task replaces its contents in place rather
     * than assigning a new list, so the adapter keeps reading the same object.
     */
    private ArrayList<Manga> favorites;
    private ListView listView;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    /**
     * Spinner row shown until the first load finishes, then removed.
     */
    private View loadingFooter;

    /**
     * Returns a new instance of this fragment.
     */
    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }

    public FavoritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Needed so onOptionsItemSelected receives the edit, cancel and confirm menu actions.
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        favorites = new ArrayList<Manga>();
        loadingFooter = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaListAdapter(getActivity(), favorites, -1);
        adapter.selectionMode = false;
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        listView.addFooterView(loadingFooter);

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

        // The ListView uses this wrapping adapter, not the list adapter directly; it inserts
        // native ads at positions supplied by the ad server.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            adapter.selectionMode = true;
        }

        if (id == R.id.action_cancel){
            adapter.selectionMode = false;
        }

        // Confirm removes each checked key from the stored FAVORITES list, saves the list, leaves
        // selection mode and reloads. ArrayList.remove drops only the first match, so a key stored
        // twice would keep one copy.
        if (id == R.id.action_ok){
            ArrayList<String> cachedKeys = AppConfig.getInstance(getActivity()).getList("FAVORITES");
            for (String key: adapter.checkedTitles){
                cachedKeys.remove(key);
            }
            AppConfig.getInstance(getActivity()).putList("FAVORITES", cachedKeys);
            adapter.selectionMode = false;
            new FavoritesLoadTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Runs after every menu choice so the rows redraw with or without their selection
        // controls.
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Ads are requested only while the remove-ads flag is off; the list works without them.
        if (!AppConfig.adsRemoved){
            RequestParameters requestParameters = new RequestParameters.Builder()
                    .build();
            adAdapter.loadAds("YOUR_AD_UNIT_ID", requestParameters);
        }

        // Reloads on every resume so changes made on other screens show up here.
        new FavoritesLoadTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);

        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires MainActivity as the host; any other activity throws
        // ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(2);
    }

    /**
     * Reads the favorites off the main thread and hands the sorted list to the UI in
     * onPostExecute.
     */
    private class FavoritesLoadTask extends AsyncTask<String, Integer, ArrayList<Manga>> {

        protected void onPreExecute() {
        }

        protected ArrayList<Manga> doInBackground(String... params) {

            ArrayList<Manga> faves = new ArrayList<Manga>();

            try {
                // Keys that MangaStore cannot load come back null and are skipped.
                ArrayList<String> cachedKeys = AppConfig.getInstance(getActivity()).getList("FAVORITES");
                for (String key: cachedKeys) {
                    Manga item = MangaStore.loadManga(key);
                    if (item != null) {
                        faves.add(item);
                    }
                }


                SharedPreferences prefs = getContext().getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                // 1 sorts by name and 2 by update date. Any other value, the default 3 included,
                // keeps the stored key order.
                int sortBy = prefs.getInt("OTHER_SORT", 3);
                switch (sortBy) {
                    case 1:
                        Collections.sort(faves, new Comparator<Manga>() {
                            @Override
                            public int compare(Manga lhs, Manga rhs) {
                                // String.compareTo is case-sensitive, so "Zeta" sorts before
                                // "alpha".
                                return lhs.name.compareTo(rhs.name);
                            }
                        });
                        break;
                    case 2:
                        final Date now = new Date();
                        Collections.sort(faves, new Comparator<Manga>() {
                            @Override
                            public int compare(Manga lhs, Manga rhs) {
                                // Month names are parsed in the device's default locale.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM. yyyy");
                                // An unparsable date keeps the time the sort began, so that entry
                                // sorts as the newest.
                                Date lhsDate = now;
                                Date rhsDate = now;
                                try {
                                    lhsDate = dateFormat.parse(lhs.updateDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    rhsDate = dateFormat.parse(rhs.updateDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // The reversed arguments put the newest first: 05 Jan. 2016 sorts
                                // ahead of 20 Dec. 2015.
                                return rhsDate.compareTo(lhsDate);
                            }
                        });
                        break;
                }
            }catch (Exception e) {
                // Any failure returns the entries gathered so far, possibly unsorted, instead of
                // failing the task.
                e.printStackTrace();
            };
            return faves;
        }

        @Override
        protected void onPostExecute(ArrayList<Manga> faves) {
            showFavorites(faves);
        }

        protected void showFavorites(ArrayList<Manga> faves) {
            // Clearing and then adding keeps the same list object that the adapter holds.
            favorites.clear();
            favorites.addAll(faves);
            adapter.notifyDataSetChanged();
            // The footer goes after the first load; later reloads find no footer and skip this.
            if (listView.getFooterViewsCount() > 0){
                listView.removeFooterView(loadingFooter);
            }
        }
    }
}
