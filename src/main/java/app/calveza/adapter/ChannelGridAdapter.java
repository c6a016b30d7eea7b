/*
 * Binds each Channel in channels to a channel_tile showing its name and a Glide-loaded logo, with
 * the launcher icon as placeholder, and applies MovieLibrary.bind to every tile. A click first
 * records the tile's position in HostActivity.defaultIndex and then runs a ChannelOpenListener for
 * that channel.
 */
package app.calveza.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.calveza.R;
import app.calveza.main.HostActivity;
import app.calveza.model.Channel;
import app.calveza.player.MovieLibrary;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * MainFragment's grid of the selected group's channels: one tile (logo and name) per channel.
 * A tile's click opens the channel in PlayerFragment.
 */
public final class ChannelGridAdapter extends RecyclerView.Adapter<ChannelGridAdapter.Tile> {
    /**
     * This is a raw list, so every element must be a Channel or binding throws a
     * ClassCastException. The caller fills or replaces it.
     */
    public ArrayList channels = new ArrayList();

    public static final class Tile extends RecyclerView.ViewHolder {
        public final ImageView logo;
        public final TextView name;

        public Tile(View view) {
            super(view);
            logo = view.findViewById(R.id.channel_logo);
            name = view.findViewById(R.id.channel_name);
        }
    }

    @Override
    public final Tile onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Tile(LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_tile, parent, false));
    }

    @Override
    public final void onBindViewHolder(Tile tile, int position) {
        Channel channel = (Channel) channels.get(position);
        tile.name.setText(channel.getName());
        Glide.with(tile.itemView).load(channel.getLogo()).placeholder(R.mipmap.ic_launcher).into(tile.logo);
        ChannelOpenListener open = new ChannelOpenListener(0, channel);
        tile.itemView.setOnClickListener(view -> {
            // getAdapterPosition is read at click time, so it reflects moves since binding. For a
            // tile that is no longer in the adapter it is -1 (NO_POSITION).
            HostActivity.defaultIndex = tile.getAdapterPosition();
            open.onClick(view);
        });
        MovieLibrary.bind(tile.itemView, channel);
    }

    @Override
    public final int getItemCount() {
        return channels.size();
    }
}
