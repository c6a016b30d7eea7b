/*
 * Supplies a list widget with one TextView row per Channel in the public items list, each built
 * from the given layout resource and showing the channel's name. Callers fill or replace items,
 * and the list then reads getCount, getItem and getView.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.calveza.model.Channel;

import java.util.ArrayList;

/**
 * The channel rows of the in-player list: one row per channel of items, showing its name.
 */
public final class ChannelAdapter extends BaseAdapter {
    public final Context context;
    public final int layout;
    public ArrayList<Channel> items = new ArrayList<>();

    public ChannelAdapter(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Channel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout's root must be a TextView or this cast throws; a recycled row is reused as it
        // is and only its text changes.
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false));
        row.setText(getItem(position).name);
        return row;
    }
}
