/*
 * Searches manga by name within the shared AppConfig.mangaList. On creation a background task
 * fills that list from a web page if it is empty, showing a progress dialog, and then lists every
 * entry. Each change to the query text rebuilds the results as a case-insensitive substring match.
 */
package com.zalratec.manga_indo2.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SearchView;

import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.adapter.SearchAdapter;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
	private SearchView searchView;
	private ArrayList<Manga> results;
	private SearchAdapter resultAdapter;
	private ListView resultList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.search_name));
		resultList = (ListView) findViewById(R.id.lstDetail);
		results = new ArrayList<Manga>();
		resultAdapter = new SearchAdapter(this, results, -1);
		resultList.setAdapter(resultAdapter);
		new SearchDataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
	}

	@Override
	protected void onResume() {
		// Set on every resume, so AppConfig refers to whichever activity is in front.
		AppConfig.activity = this;
		super.onResume();

		resultAdapter.notifyDataSetChanged();

		// The orientation setting is reapplied on each resume, so a change made elsewhere takes
		// effect on return.
		setRequestedOrientation(AppConfig.getOrientation(this));
	}

	private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        // The keyboard is hidden whenever the search field loses focus.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}
			}
        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
        // searchView exists only once the menu is created, and setupSearchView depends on it.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.input_manga_name));
        setupSearchView();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false lets SearchView perform its default submit action; filtering already
		// happens as the text changes.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Both sides are lowercased with the default locale, so "one" matches "One Piece". An
		// empty query lists every entry.
		String text = newText.toLowerCase(Locale.getDefault());
		// The adapter holds this same list, so it is cleared and refilled in place.
		results.clear();
		if (text.length() == 0) {
			results.addAll(AppConfig.mangaList);
		} else {
			for (Manga item : AppConfig.mangaList) {
				if (item.name.toLowerCase(Locale.getDefault()).contains(text)) {
					results.add(item);
				}
			}
		}
		resultAdapter.notifyDataSetChanged();
		return false;
	}

	private class SearchDataLoadTask extends AsyncTask<String, Integer, List<Manga>> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(SearchActivity.this,
				"Loading data", "Please wait...");
		}

		@Override
		protected List<Manga> doInBackground(String ... params) {
			return loadMangaList(params);
		}

		@Override
		protected void onPostExecute(List<Manga> result) {
			showResults(result);
		}

		/**
		 * Runs on a worker thread and fetches only when the shared list is empty; otherwise it
		 * returns the entries already loaded, for example by the drawer.
		 */
		protected List<Manga> loadMangaList(String ... params) {
			if (AppConfig.mangaList.size() == 0) {
				try {
					Document doc = Jsoup.connect("http://www.komikid.com/changeMangaList?type=text").timeout(10000).get();
					Elements links = doc.body().getElementsByClass("manga-list");
					// One refill at a time: two loads may run at once.
					synchronized (AppConfig.mangaList) {
					AppConfig.mangaList.clear();
					for (Element link : links) {
						Elements list = link.getElementsByTag("a");
						for (Element anchor : list) {
							Manga item = new Manga();
							item.name = anchor.text();
							item.link = anchor.attr("href");
							AppConfig.mangaList.add(item);
						}
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Returns the shared list itself, and showResults copies its entries into results.
			return AppConfig.mangaList;
		}

		/**
		 * Runs on the main thread. It replaces results with the full list, discarding any
		 * filtering typed before the load finished.
		 */
		protected void showResults(List<Manga> result) {
			results.clear();
			results.addAll(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			resultAdapter.notifyDataSetChanged();
		}
	}
}
