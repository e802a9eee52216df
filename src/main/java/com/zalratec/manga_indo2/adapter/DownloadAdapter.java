/*
 * Lists the manga in the downloads list and builds each row from MangaStore's stored copy when one
 * exists. A row shows finished over chosen chapters, a downloading tag and the storage name.
 * editMode and selectedItems are public so the owning screen can switch modes and read the checked
 * names. Rows do not update on their own, so new progress shows only after the owner calls
 * notifyDataSetChanged.
 */
package com.zalratec.manga_indo2.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.activity.DetailActivity;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the downloads with their progress and size. In edit mode a tap toggles the row's name
 * in selectedItems instead of opening the detail screen.
 */
public class DownloadAdapter extends BaseAdapter {
	private Context context;
	private List<Manga> mangaList;
	private LayoutInflater inflater;
	/**
	 * Row shaded light grey outside edit mode. A tap moves it, but the new shading shows only when
	 * the rows are redrawn.
	 */
	private int selectedPosition;

	public boolean editMode = false;
	/**
	 * Holds names, not positions, so a selection survives reordering.
	 */
	public List<String> selectedItems = new ArrayList<String>();

	public DownloadAdapter(Context context, ArrayList<Manga> mangaList, int selectedPosition) {
		this.context = context;
		this.mangaList = mangaList;
		this.inflater = LayoutInflater.from(this.context);
		this.selectedPosition = selectedPosition;
	}

	public int getCount() {
		return this.mangaList.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.download_cell, null);
		}
		// The download runs on a copy of its own, so each redraw reads the progress that it stored.
		Manga stored = MangaStore.loadManga(this.mangaList.get(position).name);
		// Falls back to the list entry when nothing has been stored under that name.
		final Manga manga = stored != null ? stored : this.mangaList.get(position);
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cbxManga);

		// Progress counts the chapters chosen for download and those with every page on disk.
		int chosen = 0;
		int done = 0;
		// For chapter statuses 0, 1, 2, 2 this gives 2/3.
		for (Manga.Chapter chapter : manga.chapters) {
			if (chapter.downloadStatus > 0) {
				chosen++;
			}
			if (chapter.downloadStatus == 2) {
				done++;
			}
		}
		((TextView) convertView.findViewById(R.id.txtManga)).setText(manga.name);
		((TextView) convertView.findViewById(R.id.txtProgress)).setText(done + "/" + chosen
				+ (manga.isDownloading ? " downloading" : ""));
		((TextView) convertView.findViewById(R.id.txtStorage)).setText(manga.storage);

		checkBox.setVisibility(this.editMode ? View.VISIBLE : View.GONE);
		// Reset on every bind because convertView may be a recycled row that carries another
		// manga's check state.
		checkBox.setChecked(this.selectedItems.contains(manga.name));
		checkBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				select(manga, checkBox.isChecked());
			}
		});
		convertView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (editMode) {
					// The box is flipped by hand, then the new state is recorded the same way as a
					// tap on the box itself.
					checkBox.setChecked(!checkBox.isChecked());
					select(manga, checkBox.isChecked());
				} else {
					selectedPosition = position;
					// The detail screen gets the freshly loaded copy, not the list entry.
					DetailActivity.mangaInfo = manga;
					context.startActivity(new Intent(context, DetailActivity.class));
				}
			}
		});
		convertView.setBackgroundColor(position == this.selectedPosition && !editMode ? Color.LTGRAY : Color.TRANSPARENT);
		return convertView;
	}

	/**
	 * Removing first and then adding when checked keeps each name at most once, however often it
	 * is tapped.
	 */
	private void select(Manga manga, boolean checked) {
		selectedItems.remove(manga.name);
		if (checked) {
			selectedItems.add(manga.name);
		}
	}
}
