/*
 * Shows a list of Manga rows with name, views, genres, update date, cover and badges, in one of
 * two modes set by the public selectionMode flag. In normal mode a row tap stores the manga in
 * DetailActivity.mangaInfo and opens DetailActivity, and selectedPosition marks the highlighted
 * row. In selection mode each row shows a checkbox, and taps add or remove the manga's name in
 * checkedTitles for the owner to read. Covers come from the cover cache or an ImageLoadTask. Each
 * bind also starts a MangaDescriptionTask that fills the description and update views.
 */
package com.zalratec.manga_indo2.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.activity.DetailActivity;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.ImageLoadTask;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaDescriptionTask;

import java.util.ArrayList;
import java.util.List;

public class MangaListAdapter extends BaseAdapter {
	private Context context;
	private List<Manga> mangaList;
	private LayoutInflater inflater;
	private int selectedPosition;
	
	/**
	 * Read on every bind and every tap, so the owner must refresh the list after changing it for
	 * the rows to switch mode.
	 */
	public boolean selectionMode = false;
	/**
	 * Checked manga are stored by name, so two entries with the same name share one check state.
	 */
	public List<String> checkedTitles;
	
	public MangaListAdapter(Context context, ArrayList<Manga> mangaList, int selectedPosition) {
		this.context = context;
		this.mangaList = mangaList;
		this.inflater = LayoutInflater.from(this.context);
		this.selectedPosition = selectedPosition;
		this.checkedTitles = new ArrayList<String>();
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
		MangaViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.manga_cell, null);
			
			holder = new MangaViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.txtManga);
			holder.update = (TextView)convertView.findViewById(R.id.txtUpdate);
			holder.genres = (TextView)convertView.findViewById(R.id.txtGenres);
			holder.views = (TextView)convertView.findViewById(R.id.txtViews);
			holder.description = (TextView)convertView.findViewById(R.id.txtDesc);
			holder.cover = (ImageView)convertView.findViewById(R.id.imgManga);
			holder.newBadge = (ImageView)convertView.findViewById(R.id.imgNew);
			holder.favoriteBadge = (ImageView)convertView.findViewById(R.id.imgFavorites);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.cbxManga);
			
			convertView.setTag(holder);
		} else {
			holder = (MangaViewHolder)convertView.getTag();
		}
		
		final Manga manga = this.mangaList.get(position);
		
		// Recycled rows keep the earlier row's checkbox state, so it is reset from checkedTitles
		// each time.
		if (this.selectionMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(this.checkedTitles.contains(manga.name));
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		
		holder.title.setText(manga.name);
		holder.views.setText(manga.views);
		holder.genres.setText(manga.genres);
		
		// INVISIBLE rather than GONE keeps the row layout the same whether or not a date is known.
		if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
			holder.update.setVisibility(View.VISIBLE);
			holder.update.setText(manga.updateDate);
		} else {
			holder.update.setVisibility(View.INVISIBLE);
		}
		
		// The cache lookup uses the manga name plus .jpg in AppConfig.coverFolder, and the load
		// task gets the same name and folder.
		String imageName = manga.name + ".jpg";
		
		Bitmap image = AppConfig.loadCachedBitmap(imageName, AppConfig.coverFolder);
		// A load started for the row's earlier item finds another name here and leaves the cover.
		holder.cover.setTag(imageName);
		
		if (image != null) {
			holder.cover.setImageBitmap(image);
		} else {
			// Clearing first stops a recycled row from showing the earlier manga's cover while
			// this one loads.
			holder.cover.setImageDrawable(null);
			ImageLoadTask loadCover = new ImageLoadTask(holder.cover);
		    loadCover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.imgLink, imageName, AppConfig.coverFolder);
		}
		
		// A new task on the thread pool starts on every bind, including when a row scrolls back
		// into view; it is given both text views to update.
		MangaDescriptionTask description = new MangaDescriptionTask(context, manga, holder.description, holder.update);
	    description.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.link);
		
		// Checks selectionMode when tapped. In selection mode the tap does not reach the checkbox,
		// so the code flips it itself, then records the name and paints the row to match.
		convertView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Manga manga = mangaList.get(position);
				
				if (!selectionMode) {
					selectedPosition = position;
					v.setBackgroundColor(Color.LTGRAY);
					
					DetailActivity.mangaInfo = manga;
					
					Intent intent = new Intent(context, DetailActivity.class);
					context.startActivity(intent);
				} else {
					MangaViewHolder holder = (MangaViewHolder)v.getTag();
					
					holder.checkBox.setChecked(!holder.checkBox.isChecked());
					
					if (holder.checkBox.isChecked()) {
						checkedTitles.add(manga.name);
						v.setBackgroundColor(Color.LTGRAY);
					} else {
						checkedTitles.remove(manga.name);
						v.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
	    });
		
		// In normal mode only selectedPosition is gray; in selection mode the background follows
		// the checkbox state set above.
		if (!this.selectionMode) {
			if (position == this.selectedPosition) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			// A direct checkbox tap has already flipped the box, so this only copies the new state
			// into checkedTitles and into the background of the checkbox's parent view.
			holder.checkBox.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Manga manga = mangaList.get(position);
					CheckBox checkBox = (CheckBox)v;
					
					if (checkBox.isChecked()) {
						checkedTitles.add(manga.name);
						((View)v.getParent()).setBackgroundColor(Color.LTGRAY);
					} else {
						checkedTitles.remove(manga.name);
						((View)v.getParent()).setBackgroundColor(Color.TRANSPARENT);
					}
				}
			});
		
			if (holder.checkBox.isChecked()) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		// Badges use INVISIBLE, so their space stays reserved.
		if (manga.isNew) {
			holder.newBadge.setVisibility(View.VISIBLE);
		} else {
			holder.newBadge.setVisibility(View.INVISIBLE);
		}
		
		if (manga.isFavorite) {
			holder.favoriteBadge.setVisibility(View.VISIBLE);
		} else {
			holder.favoriteBadge.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	private class MangaViewHolder {
		TextView title;
		TextView update;
		TextView genres;
		TextView views;
		TextView description;
		ImageView cover;
		ImageView newBadge;
		ImageView favoriteBadge;
		CheckBox checkBox;
	}
}
