/*
 * Shows a paged list of manga scraped from a web listing, with MoPub native ads mixed in.
 * onCreateView builds the list, picks the base URL (AppConfig.filterUrl when set) and starts
 * loading page 1, and the scroll listener starts each later page once the last row is visible.
 * Each HomeLoadTask fetches its page with Jsoup, raises lastPage from the pagination links, turns
 * each card into a Manga and writes unseen titles to MangaStore. showPage then appends the results
 * on the main thread. The listener and the task share isLoading, currentPage and lastPage, which
 * keep one page request running at a time.
 */
package com.zalratec.manga_indo2.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {

    private ArrayList<Manga> items;
    /**
     * Highest page number known. It is only ever raised, from the pagination links of loaded
     * pages.
     */
    private int lastPage = 1;
    /**
     * Page most recently requested; showPage lowers it again when a request fails.
     */
    private int currentPage = 1;
    private ListView listView;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    /**
     * True while a page request runs; the scroll listener starts none while it is set.
     */
    private boolean isLoading;
    /**
     * Set to null once removed at the end of the listing, so it is removed only once.
     */
    private View footerView;
    /**
     * The page number is appended to this to form each request URL.
     */
    private String baseUrl = "";

    /**
     * Returns a new instance of this fragment.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        currentPage = 1;
        // Starting page count, used until a loaded page's pagination raises it.
        lastPage = 5;
        // Blocks the scroll listener until the first page, started below, has finished.
        isLoading = true;

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<Manga>();
        adapter = new MangaListAdapter(getActivity(), items, -1);
        footerView = inflater.inflate(R.layout.loading, null, false);
        // Added before setAdapter, which older Android versions require for footer views.
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Triggers when the last row, footer included, is visible. isLoading allows one
                // request at a time. currentPage is raised before the request; a page that fails
                // lowers it again, so the next scroll asks for that page once more.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!isLoading) {
                        if (lastPage > currentPage) {
                            isLoading = true;
                            currentPage++;
                            new HomeLoadTask().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    baseUrl, String.valueOf(currentPage));
                        }
                    }
                }
            }
        });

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

        // The default listing is sorted by views in descending order; a non-empty
        // AppConfig.filterUrl replaces it.
        baseUrl = "http://www.komikid.com/filterList?cat=&alpha=&sortBy=views&asc=false&page=";
        if (!AppConfig.filterUrl.isEmpty()){
            baseUrl = AppConfig.filterUrl;
        }
        new HomeLoadTask().executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            baseUrl, String.valueOf(currentPage));

        return rootView;
    }

    @Override
    public void onResume() {
        // Ads are requested only while the remove-ads flag is off.
        if (!AppConfig.adsRemoved){
            RequestParameters requestParameters = new RequestParameters.Builder()
                    .build();
            adAdapter.loadAds("YOUR_AD_UNIT_ID", requestParameters);
        }

        // Rebuilds the visible rows from the adapter without fetching again.
        listView.invalidateViews();
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the unfiltered list reports its section, and the cast then requires MainActivity as
        // the host.
        if (AppConfig.filterUrl.isEmpty()) {
            ((MainActivity) activity).onSectionAttached(1);
        }
    }

    private class HomeLoadTask extends AsyncTask<String, Integer, List<Manga>> {

        protected void onPreExecute() {
        }

        protected List<Manga> doInBackground(String... params) {
            List<Manga> newItems = new ArrayList<Manga>();
            // Read once per page to mark scraped titles already in the favorites, matched by name.
            ArrayList<String> favorites = AppConfig.getInstance(getActivity()).getList("FAVORITES");

            try {
                //Jsoup
                String url = params[0] + String.format("%s", params[1]);
                // Ten-second timeout. A network or parse error is caught below; with nothing read
                // from the page it yields null, a failed page.
                Document doc = Jsoup.connect(url)
                        .timeout(10*1000)
                        .get();
                Element body = doc.body();

                Element pagination = body.getElementsByClass("pagination").first();
                if (pagination != null) {
                    Elements pages = pagination.getElementsByTag("li");
                    // Every numeric list item is a candidate and the largest wins. For example,
                    // items 1, 2, 3, » and 12 set lastPage to 12 when it was 5, and non-numeric
                    // items such as arrows are skipped.
                    for (Element page : pages) {
                        String pageText = page.text();
                        if (StringUtil.isNumeric(pageText)) {
                            int newLastPage = Integer.parseInt(pageText);
                            if (lastPage < newLastPage) {
                                lastPage = newLastPage;
                            }
                        }
                    }
                }

                // Each element with class col-sm-6 is treated as one manga card.
                Elements magazines = body.getElementsByClass("col-sm-6");
                for (Element magazine : magazines) {
                    Element aTitle = magazine.getElementsByClass("chart-title").first();
                    Element aImg = magazine.getElementsByTag("img").first();

                    Element mediaBody = magazine.getElementsByClass("media-body").first();
                    // The third and fourth div under media-body hold the view count and genres. A
                    // card without them throws, which ends the page with the cards read so far.
                    Element aViews = mediaBody.getElementsByTag("div").get(2);
                    Element aGenre = mediaBody.getElementsByTag("div").get(3);

                    String title = aTitle.text();
                    String href = aTitle.attr("href");
                    String imageurl = aImg.attr("src");
                    // A non-numeric count throws NumberFormatException, which is handled the same
                    // way.
                    long viewInt = Long.valueOf(aViews.text().trim());
                    // Grouped with the default locale's separator; for example, 1234567 gives
                    // "1,234,567 views" in an English locale.
                    String views = new DecimalFormat("#,###,###").format(viewInt) + " views";
                    String genres = aGenre.text().trim();

                    Manga item = new Manga();
                    item.name = title;
                    item.link = href;
                    item.imgLink = imageurl;
                    item.desc = "";
                    item.genres = genres;
                    item.views = views;
                    item.isFavorite = favorites.contains(item.name);
                    // Unseen titles are written so they can later be loaded by name; stored ones
                    // are not overwritten here.
                    if (!MangaStore.hasManga(item.name)) {
                        MangaStore.writeManga(item);
                    } else {
                        // The stored copy knows whether new chapters came.
                        Manga stored = MangaStore.loadManga(item.name);
                        item.isNew = stored != null && stored.isNew;
                    }

                    // Drops titles already shown or already taken from this page. Both checks rely
                    // on Manga's equals.
                    if (!items.contains(item) && !newItems.contains(item)) {
                        newItems.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure after some cards were read still returns those cards, so the page
                // counts as loaded.
                if (newItems.isEmpty()) {
                    return null;
                }
            }
            return newItems;
        }

        @Override
        protected void onPostExecute(List<Manga> newItems) {
            showPage(newItems);
        }

        protected void showPage(List<Manga> newItems) {
            // A failed page is told and asked for again on the next scroll. An empty page marks the
            // end and removes the footer for good.
            if (newItems == null) {
                currentPage--;
                Toast.makeText(listView.getContext(), "Could not load the list. Scroll to try again.",
                        Toast.LENGTH_SHORT).show();
            } else if (newItems.isEmpty()) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            } else {
                items.addAll(newItems);
                adapter.notifyDataSetChanged();
                // After the first page, the list is put at its top row.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }
            // Cleared on every outcome so the next scroll can start a request.
            isLoading = false;
        }
    }
}
