/*
 * Builds the rows of a navigation drawer from parallel inputs: a title for each entry, plus icons
 * and count labels that may be shorter than the entry list. The selected row is read from the
 * first slot of a shared int array on every bind. The owner can therefore move the highlight by
 * writing selectedIndex[0] and refreshing the list. Rows 0 to 5 get fixed title colors and bold
 * 16sp text; later rows use plain white 14sp text.
 */
package com.zalratec.manga_indo2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.manga_indo2.R;

import java.util.List;

public class DrawerListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Only element 0 of each array is shown, as the row title.
	 */
	private List<String[]> items;
	private String[] counts;	
	private int[] icons;
	/**
	 * Kept as the caller's array rather than a copy; only index 0 is read.
	 */
	private int[] selectedIndex;

	public DrawerListAdapter(Context context, List<String[]> items,
			 String[] counts, int[] icons, int[] selectedIndex) {
		this.context = context;
		this.items = items;
		this.counts = counts;
		this.icons = icons;
		this.inflater = LayoutInflater.from(this.context);
		this.selectedIndex = selectedIndex;
	}
	
    public int getCount() {
        return items.size();
    }

    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        DrawerViewHolder holder;
        if (convertView == null) {
            
        	convertView = inflater.inflate(R.layout.drawer_list, null);

            holder = new DrawerViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.textView1);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
            holder.count = (TextView) convertView.findViewById(R.id.txt_count);

            convertView.setTag(holder);
        } else {
            holder = (DrawerViewHolder) convertView.getTag();
        }

        holder.title.setText(items.get(position)[0]);
        
        // Positions past the end of icons or counts, and null counts, hide that view, so a row can
        // show a title alone.
        if (icons.length <= position) {
        	holder.icon.setVisibility(View.GONE);
        } else {
        	holder.icon.setVisibility(View.VISIBLE); 
        	holder.icon.setImageResource(icons[position]);
        }
        
        if (counts.length <= position) {
        	holder.count.setVisibility(View.GONE);
        } else {
        	if (counts[position] == null) {
        		holder.count.setVisibility(View.GONE);
        	} else {
        		holder.count.setVisibility(View.VISIBLE);
        		holder.count.setText(counts[position]);
        	}
        }
      
        
        // Painted before the position styling below, so row 5's white background replaces the
        // highlight even when row 5 is selected.
        if (position == selectedIndex[0]) {
        	convertView.setBackgroundColor(Color.LTGRAY);
        } else {
        	convertView.setBackgroundColor(Color.TRANSPARENT);
        }
      
        
        // Bold and size 16 are set on every bind because a recycled row may come from the default
        // branch, which sets normal weight and size 14.
        holder.title.setTypeface(null, Typeface.BOLD);
        holder.title.setTextSize(16);
        
        switch (position) {
        	case 0: {
        		holder.title.setTextColor(Color.parseColor("#FEFB00")); // YELLOW
        		break;
        	}
        	case 1: {
        		holder.title.setTextColor(Color.parseColor("#AD101B")); // RED
        		break;
        	}
        	case 2: {
        		holder.title.setTextColor(Color.parseColor("#008E00")); // GREEN
        		break;
        	}
        	case 3: {
        		holder.title.setTextColor(Color.parseColor("#AA7941")); // BROWN
        		break;
        	}
        	case 4: {
        		holder.title.setTextColor(Color.parseColor("#000000")); // BLACK
        		break;
        	}
        	// Row 5 also overrides the selection: its background is forced to white, and the row
        	// is made neither clickable nor focusable.
        	case 5: {
        		convertView.setBackgroundColor(Color.WHITE);
        		convertView.setClickable(false);
        		convertView.setFocusable(false);
        		
        		holder.title.setTextColor(Color.parseColor("#000000")); // BLACK
        		break;
        	}
        	// Every position from 6 on falls here.
        	default: {
        		holder.title.setTypeface(null, Typeface.NORMAL);
        		holder.title.setTextColor(Color.parseColor("#FFFFFF")); // WHITE
        		holder.title.setTextSize(14);
        		break;
        	}
        }

        return convertView;
    }

    private class DrawerViewHolder {
        TextView title;
        TextView count;
        ImageView icon;
    }
}
