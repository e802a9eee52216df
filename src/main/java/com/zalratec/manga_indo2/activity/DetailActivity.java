/*
 * Shows one manga's header and chapter list, and keeps the screen in step with MangaStore's stored
 * copy. onCreate takes the static mangaInfo, moves its title to the head of RECENT, draws what it
 * has and starts DetailLoadTask. That task re-reads the site page through AppConfig.refreshManga,
 * clears isNew, hands the result to MangaStore.saveMergedManga and returns it for a redraw.
 * onResume swaps in the stored copy whenever that copy has chapters, so read marks and download
 * progress made on other screens show up. Chapter taps and the download action pass the manga on
 * through static fields of the next screen before starting it.
 */
package com.zalratec.manga_indo2.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaStore;

import java.util.ArrayList;

/**
 * Detail screen of the static mangaInfo, which must be set before this activity starts. Its
 * chapters are read again from the manga's page and merged with the stored copy.
 */
public class DetailActivity extends AppCompatActivity {

	/**
	 * Read once, in onCreate, so changing it later has no effect on a screen that is already open.
	 */
	public static Manga mangaInfo;

	/**
	 * The copy this screen shows. It is replaced by the stored or reloaded manga, and the adapter
	 * always reads chapters from whichever object this field holds now.
	 */
	private Manga manga;
	private ChapterAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		// Must be non-null here: the title, the RECENT list and the load task all dereference it.
		manga = mangaInfo;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(manga.name);

		ListView chapterList = (ListView) findViewById(R.id.lstDetail);
		adapter = new ChapterAdapter();
		chapterList.setAdapter(adapter);
		chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The reader works on the manga as stored now: a download may have finished meanwhile.
				Manga stored = MangaStore.loadManga(manga.name);
				// A stored copy with no chapters is passed over in favour of the list that was
				// just tapped.
				ChapterActivity.currentManga = stored != null && !stored.chapters.isEmpty() ? stored : manga;
				Intent intent = new Intent(DetailActivity.this, ChapterActivity.class);
				// The row position is passed as the chapter index; it matches because the adapter
				// lists manga.chapters in order, with no header rows.
				intent.putExtra("iPosChapter", position);
				startActivity(intent);
			}
		});

		// The last opened manga comes first in RECENT.
		ArrayList<String> recent = AppConfig.getInstance(this).getList("RECENT");
		// Removing the name before adding it keeps each name once, e.g. opening A with RECENT [B,
		// A, C] gives [A, B, C].
		recent.remove(manga.name);
		recent.add(0, manga.name);
		AppConfig.getInstance(this).putList("RECENT", recent);

		showManga();
		// Runs on the thread pool, so the refresh does not wait behind AsyncTasks on the serial
		// default executor. Only the name is passed because the task reloads the stored copy after
		// the refresh.
		new DetailLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.name);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(AppConfig.getOrientation(this));
		// Read marks and downloads may have changed meanwhile.
		Manga stored = MangaStore.loadManga(manga.name);
		// An empty stored list is ignored, so a manga that was never saved keeps the chapters it
		// came with.
		if (stored != null && !stored.chapters.isEmpty()) {
			manga = stored;
			showManga();
		}
	}

	/**
	 * Called from onCreate, onResume and the load task; it re-reads every field from manga, so
	 * call it after each reassignment. Genres fall back to the description when empty. The cover
	 * appears only if it is already in the cover folder; otherwise the image from the layout
	 * stays.
	 */
	private void showManga() {
		((TextView) findViewById(R.id.txtManga)).setText(manga.name);
		((TextView) findViewById(R.id.txtViews)).setText(manga.views);
		((TextView) findViewById(R.id.txtGenres)).setText(manga.genres.isEmpty() ? manga.desc : manga.genres);
		((TextView) findViewById(R.id.txtUpdate)).setText(manga.updateDate);
		Bitmap cover = AppConfig.loadCachedBitmap(manga.name + ".jpg", AppConfig.coverFolder);
		if (cover != null) {
			((ImageView) findViewById(R.id.imgManga)).setImageBitmap(cover);
		}
		adapter.notifyDataSetChanged();
	}

	private boolean isFavorite() {
		return AppConfig.getInstance(this).getList("FAVORITES").contains(manga.name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail, menu);
		// The title follows membership in FAVORITES; supportInvalidateOptionsMenu after a toggle
		// makes this run again.
		menu.findItem(R.id.action_favorite).setTitle(isFavorite() ? R.string.remove_favorites : R.string.add_favorites);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_favorite: {
				ArrayList<String> favorites = AppConfig.getInstance(this).getList("FAVORITES");
				// remove returns false when the name was absent, so one tap removes a favourite
				// and the next adds it again at the front.
				if (!favorites.remove(manga.name)) {
					favorites.add(0, manga.name);
				}
				AppConfig.getInstance(this).putList("FAVORITES", favorites);
				supportInvalidateOptionsMenu();
				return true;
			}
			case R.id.action_download:
				// Handed over through a static field, the same way this screen receives mangaInfo.
				AddDownloadActivity.manga = manga;
				startActivity(new Intent(this, AddDownloadActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Refreshes off the UI thread and returns the stored manga. It returns null when the manga was
	 * never stored, since refreshManga then does nothing.
	 */
	private class DetailLoadTask extends AsyncTask<String, Void, Manga> {
		@Override
		protected Manga doInBackground(String... names) {
			AppConfig.refreshManga(names[0]);
			Manga loaded = MangaStore.loadManga(names[0]);
			if (loaded != null) {
				// Opening the manga clears its new-chapters mark.
				loaded.isNew = false;
				// Saved back so that the cleared mark persists.
				MangaStore.saveMergedManga(loaded);
			}
			return loaded;
		}

		@Override
		protected void onPostExecute(Manga loaded) {
			// On null the current manga stays, but it is still redrawn.
			if (loaded != null) {
				manga = loaded;
			}
			showManga();
		}
	}

	private class ChapterAdapter extends BaseAdapter {
		public int getCount() {
			return manga.chapters.size();
		}

		public Object getItem(int position) {
			return manga.chapters.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(DetailActivity.this).inflate(R.layout.detail_cell, parent, false);
			}
			Manga.Chapter chapter = manga.chapters.get(position);
			TextView title = (TextView) convertView.findViewById(R.id.txtChapterName);
			title.setText(chapter.name);
			// Read chapters are dimmed rather than hidden.
			title.setAlpha(chapter.isRead ? 0.6f : 1.0f);
			// Starting from an empty label also clears text left on a recycled row. Status 2 shows
			// Downloaded, and status 1 shows pages done over pages known, e.g. 3/20.
			String state = "";
			if (chapter.downloadStatus == 2) {
				state = "Downloaded";
			} else if (chapter.downloadStatus == 1) {
				state = chapter.downloadNumber + "/" + chapter.images.size();
			}
			((TextView) convertView.findViewById(R.id.txtChapterState)).setText(state);
			return convertView;
		}
	}
}
