// Stand-in for the MoPub native ad adapter: wraps the list adapter and shows its rows unchanged,
// with no ad rows.
package com.mopub.nativeads;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MoPubAdAdapter extends BaseAdapter {

    private final BaseAdapter adapter;

    public MoPubAdAdapter(Context context, BaseAdapter adapter, MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    /**
     * Loads nothing, unlike MoPub, which requests ads and inserts their rows once loaded.
     */
    public void loadAds(String adUnitId, RequestParameters parameters) {
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter.getView(position, convertView, parent);
    }
}
