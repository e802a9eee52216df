/*
 * Lets the user pick which chapters of the manga in the static manga field to download, then
 * queues that manga. onCreate marks the unread chapters that come before the first read one,
 * builds ChapterAdapter from those marks and scrolls the list. After that, the check-all box and
 * row clicks edit the adapter's selectedTitles. The download action copies selectedTitles back
 * into each chapter's downloadStatus, moves the manga to the front of the stored DOWNLOAD list,
 * saves it and starts the download. Chapters whose downloadStatus is 2 are never changed here, and
 * their rows are disabled.
 */
package com.zalratec.manga_indo2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.Manga.Chapter;
import com.zalratec.manga_indo2.common.MangaStore;

import java.util.ArrayList;
import java.util.List;

public class AddDownloadActivity extends AppCompatActivity {
	private ListView chapterList;
	private CheckBox checkAll;
	private ChapterAdapter adapter;
	/**
	 * Passed to ChapterAdapter; -1 matches no position, so no chapter row gets the gray highlight.
	 */
	private int highlightedPosition = -1;
	
	/**
	 * Must be set before this activity starts, because onCreate reads manga.chapters at once; the
	 * same object is edited and saved when the download is queued.
	 */
	public static Manga manga;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adddownload);
		
		// Force orientation (or not).
		setRequestedOrientation(AppConfig.getOrientation(this));
		
		initViews();
		
		// Scroll to the list to the first non-read item.
		int count = 0;
		
		// Walks the chapters in list order and stops at the first read one. Each earlier chapter
		// not at status 2 gets status 1, so the adapter built below starts with it checked. count
		// includes the read chapter that stops the loop: for unread, unread, read, the loop ends
		// with count at 3.
		for (Chapter c : manga.chapters) {
			count++;
			
			if (c.isRead) {
				break;
			} else if (c.downloadStatus != 2) {
				c.downloadStatus = 1;
			}
		}
		
		// Built after the marking loop because the constructor reads downloadStatus to fill
		// selectedTitles.
		adapter = new ChapterAdapter(this, highlightedPosition);
		chapterList.setAdapter(adapter);
		
		// These codes are to automatically scroll the chapter list to the first 
		// chapter that the user has not yet finished reading.
		if (count < manga.chapters.size()) {
			if (count > 0) {
				count--;
			}
			
			chapterList.smoothScrollToPosition(count); 
		} 
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(getString(R.string.add_download_manga));
	}
	
	//================================================================================
    // Helper Methods
    //================================================================================
	private void initViews() {
		this.checkAll = (CheckBox)findViewById(R.id.cbxCheckAll);
		this.chapterList = (ListView)findViewById(R.id.lstChapters);
		
		// Checked before the listener is attached, so this call does not run the loop below, which
		// also needs adapter to exist.
		this.checkAll.setChecked(true);
		this.checkAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only chapters not at status 2 follow the box. The contains test keeps one entry
				// per name, since remove drops only the first match.
				for (Chapter c : manga.chapters) {
					if (c.downloadStatus != 2) {
						if (isChecked) {
							if (!adapter.selectedTitles.contains(c.name)) {
								adapter.selectedTitles.add(c.name);
							}
						} else {
							adapter.selectedTitles.remove(c.name);
						}
					}
				}
				
	    		// Redraws the visible rows so their checkboxes match selectedTitles.
	    		adapter.notifyDataSetChanged();
			}
		});
	}
	
	//================================================================================
    // Override Methods
    //================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_download, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				break;
			} case R.id.action_download: {
				manga.isDownloading = true;
								
				// Each chapter not at status 2 becomes 1 if its name is selected and 0 otherwise,
				// which overwrites the marks made in onCreate.
				for (Chapter c : manga.chapters) {
					if (c.downloadStatus != 2) {
						c.downloadStatus = this.adapter.selectedTitles.contains(c.name) ? 1 : 0;
					}
				}
				
				// Add to download list.
				ArrayList<String> all = AppConfig.getInstance(this).getList("DOWNLOAD");
				
				// Removing before inserting at index 0 keeps the name in the list once and puts it
				// first, whether or not it was already queued.
				all.remove(manga.name);
				all.add(0, manga.name);
				
				AppConfig.getInstance(this).putList("DOWNLOAD", all);
				// Saves the chapter statuses and isDownloading set above before the download is
				// started.
				MangaStore.writeManga(manga);
				
				AppConfig.startDownload(manga.name);
				
				setResult(Activity.RESULT_OK, new Intent());
				finish();
				break;
			} default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		
		return result;
	}
	
	//================================================================================
    // Private Class
    //================================================================================
	private class ChapterAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private int highlightedPosition;
		
		public List<String> selectedTitles;
		
		public ChapterAdapter(Context context, int highlightedPosition) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.highlightedPosition = highlightedPosition;
			this.selectedTitles = new ArrayList<String>();
			
			// Chapters with any status above 0 start out selected, including those at 2.
			for (Chapter c : manga.chapters) {
				if (c.downloadStatus > 0) {
					this.selectedTitles.add(c.name);
				}
			}
		}
		
		public int getCount() {
			return manga.chapters.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			// Rows are recycled, so every call resets the checkbox state, alpha, enabled flags and
			// background from the chapter rather than keeping the view's earlier values.
			ChapterViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.detail_download_cell, null);
				
				holder = new ChapterViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.txtChapterName);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.cbxChapter);
				
				convertView.setTag(holder);
			} else {
				holder = (ChapterViewHolder)convertView.getTag();
			}
			
			final Chapter chapter = manga.chapters.get(position);
			
			holder.title.setText(chapter.name);
			holder.checkBox.setChecked(this.selectedTitles.contains(chapter.name));
			holder.checkBox.setTag(position);
			
			if (chapter.isRead) {
				holder.title.setAlpha(0.6f);
			} else {
				holder.title.setAlpha(1.0f);
			}
			
			// A chapter at status 2 cannot be toggled: its checkbox and row are disabled, and no
			// new click listeners are attached.
			if (chapter.downloadStatus == 2) {
				holder.checkBox.setEnabled(false);
				convertView.setAlpha(0.5f);
				convertView.setEnabled(false);
			} else {
				convertView.setAlpha(1.0f);
				holder.checkBox.setEnabled(true);
				convertView.setEnabled(true);
				
				// Each bind attaches fresh listeners that capture this position's chapter. A row
				// click does not reach the checkbox, so the row flips the box itself and then
				// copies the new state into selectedTitles.
				convertView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						ChapterViewHolder holder = (ChapterViewHolder)v.getTag();
						
						holder.checkBox.setChecked(!holder.checkBox.isChecked());
						
						if (holder.checkBox.isChecked()) {
							selectedTitles.add(chapter.name);
						} else {
							selectedTitles.remove(chapter.name);
						}
					}
			    });
				
				holder.checkBox.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The click has already toggled the checkbox.
						if (((CheckBox)v).isChecked()) {
							selectedTitles.add(chapter.name);
						} else {
							selectedTitles.remove(chapter.name);
						}
					}
				});
			}
			
			// With the -1 the activity passes, no position matches, so every row gets the
			// transparent background.
			if (position == this.highlightedPosition) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return convertView;
		}
		
		private class ChapterViewHolder {
			TextView title;
			CheckBox checkBox;
		}
	}
}
