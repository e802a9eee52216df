/*
 * Lists search results by manga name and opens DetailActivity for the tapped one. Before opening,
 * a result that MangaStore does not yet hold is written there. The manga is handed over through
 * the static DetailActivity.mangaInfo field. selectedPosition keeps the tapped row gray whenever
 * it is bound again.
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
import android.widget.TextView;

import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.activity.DetailActivity;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaStore;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {
	private Context context;
	private List<Manga> mangaList;
	private LayoutInflater inflater;
	private int selectedPosition;
	
	public SearchAdapter(Context context, ArrayList<Manga> mangaList, int selectedPosition) {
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
		
		SearchViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_cell, null);
			
			holder = new SearchViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.txtManga);
			convertView.setTag(holder);
		} else {
			holder = (SearchViewHolder)convertView.getTag();
		}
		
		final Manga manga = this.mangaList.get(position);
		holder.title.setText(manga.name);
		
		convertView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stored so that a later bind of this position paints it gray.
				selectedPosition = position;
				
				final Manga manga = mangaList.get(position);
				
				// Title doesn't exist, create it.
				if (!MangaStore.hasManga(manga.name)) {
					MangaStore.writeManga(manga);
				}
				
				v.setBackgroundColor(Color.LTGRAY);
				
				// Set before startActivity so that the new activity finds this manga there.
				DetailActivity.mangaInfo = manga;
				
				Intent intent = new Intent(context, DetailActivity.class);
				context.startActivity(intent);
			}
	    });
		
		// Recycled views are repainted on every bind because they may still carry the gray of an
		// earlier row.
		if (position == this.selectedPosition) {
			convertView.setBackgroundColor(Color.LTGRAY);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;
	}
	
	private class SearchViewHolder {
		TextView title;
	}
}
