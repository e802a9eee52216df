/*
 * Lists the downloaded manga, shows MoPub native ads between the rows, and lets the user delete
 * selected downloads from the options menu. Each resume starts a background load that reads each
 * name in the "DOWNLOAD" list through MangaStore and sorts the result by the "OTHER_SORT"
 * preference. The load then refills the list that DownloadAdapter displays. A load that finishes
 * while the fragment is resumed starts a handler loop that redraws the rows every ten seconds,
 * until onPause removes it. The loading footer stays under the list until the first load
 * completes.
 */
package com.zalratec.manga_indo2.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.zalratec.manga_indo2.adapter.DownloadAdapter;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaStore;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DownloadFragment extends Fragment {
	private ListView listView;
	private DownloadAdapter downloadAdapter;
	/**
	 * DownloadAdapter holds this same list object, so it is cleared and refilled in place and
	 * never replaced.
	 */
	private ArrayList<Manga> downloads;
	private MoPubAdAdapter adAdapter;
	private View loadingFooter;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so refreshTask runs on that
	 * thread.
	 */
	private Handler refreshHandler = new Handler();
	public static DownloadFragment newInstance() {
		return new DownloadFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_download, container, false);
		setHasOptionsMenu(true);
		listView = (ListView) rootView.findViewById(R.id.mangaList);

		downloads = new ArrayList<Manga>();
		loadingFooter = inflater.inflate(R.layout.loading, null, false);

		downloadAdapter = new DownloadAdapter(getActivity(), downloads, -1);

		downloadAdapter.editMode = false;

		// Added before setAdapter, because older platform versions accept footers only before an
		// adapter is set.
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
		final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning
				.serverPositioning();
		// The ad adapter wraps downloadAdapter and inserts ad rows at positions the server
		// supplies, so list positions are not indexes into downloads.
		adAdapter = new MoPubAdAdapter(getActivity(), downloadAdapter, adPositioning);
		adAdapter.registerAdRenderer(adRenderer);
		listView.setAdapter(adAdapter);

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_edit) {
			downloadAdapter.editMode = true;
		}
		if (id == R.id.action_cancel) {
			downloadAdapter.editMode = false;
		}
		if (id == R.id.action_ok) {
			// Read once, edited in memory for every selected name, and written back only after the
			// loop ends.
			ArrayList<String> mangaList = AppConfig.getInstance(getActivity()).getList("DOWNLOAD");
			for (String mangaName : downloadAdapter.selectedItems) {
				AppConfig.deleteCache(mangaName);
				Manga mangaFile = MangaStore.loadManga(mangaName);
				if (mangaFile != null) {
					// The stored manga record is kept, but all of its chapters are reset to
					// undownloaded with their image lists emptied.
					mangaFile.isDownloading = false;
					for (Manga.Chapter chapter : mangaFile.chapters) {
						chapter.downloadNumber = 0;
						chapter.downloadStatus = 0;
						chapter.images.clear();
					}
					mangaFile.status = "";
					MangaStore.writeManga(mangaFile);
				}

				// The whole path, downloadFolder included, loses every character outside word
				// characters, the two listed letter ranges, digits, underscore, slash, dot and
				// hyphen. For example, a name "One Piece!" becomes "OnePiece".
				String filePath = AppConfig.downloadFolder + "/" + mangaName;
				filePath = filePath.replaceAll(
						"[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
				File folder = new File(filePath);
				// A failed folder deletion is only printed; the name is still removed from the
				// list below.
				try {
					FileUtils.deleteDirectory(folder);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mangaList.remove(mangaName);
			}
			AppConfig.getInstance(getActivity()).putList("DOWNLOAD", mangaList);
			downloadAdapter.editMode = false;
			// The reload also restarts the refresh loop when it finishes while the fragment is
			// resumed.
			new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		}

		// Runs for every menu item, including ones this fragment does not handle, so the edit-mode
		// change above is redrawn at once.
		downloadAdapter.notifyDataSetChanged();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		if (!AppConfig.adsRemoved) {
			final RequestParameters requestParameters = new RequestParameters.Builder().build();
			adAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters);
		}
		// The downloads reload on every resume, and each load that finishes while the screen is
		// resumed arms the refresh loop again.
		new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the ten-second loop; a pending redraw would otherwise keep running while the
		// screen is paused.
		refreshHandler.removeCallbacks(refreshTask);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(3);
	}

	/**
	 * Removing pending copies before posting again keeps at most one queued run. If two loads both
	 * posted the task, the first run drops the other copy, so the loop goes back to a single
	 * ten-second cycle.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			refreshHandler.removeCallbacks(refreshTask);
			downloadAdapter.notifyDataSetChanged();
			refreshHandler.postDelayed(refreshTask, 10000);
		}
	};

	private class LoadDownloadsTask extends AsyncTask<String, Integer, ArrayList<Manga>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<Manga> doInBackground(String ... params) {
			return loadDownloads(params);
		}

		@Override
		protected void onPostExecute(ArrayList<Manga> result) {
			showDownloads(result);
		}

		/**
		 * Runs on a worker thread. Any exception, including one from reading the list or the
		 * preferences, ends the load early and returns whatever was gathered so far, possibly
		 * unsorted.
		 */
		protected ArrayList<Manga> loadDownloads(String ... params) {
			ArrayList<Manga> downloadedMangas = new ArrayList<Manga>();
			try {
				ArrayList<String> downloads = AppConfig.getInstance(getActivity()).getList("DOWNLOAD");
				for (String download : downloads) {
					Manga manga = MangaStore.loadManga(download);
					if (manga != null) {
						downloadedMangas.add(manga);
					}
				}

				// The default of 3 matches no case, so the list keeps its stored order. Value 1
				// sorts by name and value 2 sorts by update date, newest first.
				switch (getContext().getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
					case 1: {
						Collections.sort(downloadedMangas, new Comparator<Manga>() {
							@Override
							public int compare(Manga m1, Manga m2) {
								// String.compareTo is case-sensitive, so "Zeta" sorts before
								// "alpha".
								return m1.name.compareTo(m2.name);
							}
						});
						break;
					}
					case 2: {
						final Date now = new Date();
						Collections.sort(downloadedMangas, new Comparator<Manga>() {
							@Override
							public int compare(Manga m1, Manga m2) {
								// The expected date form is a two-digit day, an abbreviated month
								// followed by a dot, and a four-digit year, with the month names
								// in the default locale. An unparseable date counts as the time the
								// sort began, so it sorts first.
								SimpleDateFormat sdf = new SimpleDateFormat(
										"dd MMM. yyyy");
								Date m1Date;
								try {
									m1Date = sdf.parse(m1.updateDate);
								} catch (ParseException e) {
									m1Date = now;
									e.printStackTrace();
								}
								Date m2Date;
								try {
									m2Date = sdf.parse(m2.updateDate);
								} catch (ParseException e) {
									m2Date = now;
									e.printStackTrace();
								}
								// The arguments are reversed, so later dates come first.
								return m2Date.compareTo(m1Date);
							}
						});
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return downloadedMangas;
		}

		/**
		 * Runs on the main thread after the worker finishes.
		 */
		protected void showDownloads(ArrayList<Manga> result) {
			downloads.clear();
			downloads.addAll(result);
			downloadAdapter.notifyDataSetChanged();
			// A load that finishes after onPause does not restart the loop.
			if (isResumed()) {
				refreshHandler.postDelayed(refreshTask, 10000);
			}
			// Only the first load finds the footer; later loads see a count of zero and skip this
			// step.
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(loadingFooter);
			}
		}
	}
}
