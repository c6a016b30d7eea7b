/*
 * Shows the home grid's playlists as tiles built from playlist_tile, each with a logo, a name and
 * a marker that is visible only for the playlist whose id is stored as default_playlist_id in the
 * activity's preferences. A click builds an intent to HostActivity carrying playlist_id and hands
 * it to SourceLock.open. A long press hands the playlist and a PlaylistOptionsListener to
 * SourceLock.menu.
 */
package adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.calveza.R;
import app.calveza.lock.SourceLock;
import app.calveza.main.HostActivity;
import app.calveza.main.PlaylistActivity;
import app.calveza.model.Playlist;
import app.calveza.ui.PlaylistOptionsListener;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The home grid: a tile per playlist. A click opens it (through SourceLock), a long press opens
 * its menu.
 */
public final class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
    /**
     * Both fields are set by the caller. A null list reads as zero items, but activity must be set
     * before any bind because binding reads its prefs.
     */
    public ArrayList<Playlist> playlists;
    public PlaylistActivity activity;

    public static final class Holder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name, marker;

        Holder(View view) {
            super(view);
            logo = view.findViewById(R.id.tile_logo);
            name = view.findViewById(R.id.tile_name);
            marker = view.findViewById(R.id.tile_default);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_tile, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Playlist playlist = playlists.get(position);
        // With no stored default the preference reads -1, which matches no playlist unless one has
        // id -1.
        boolean isDefault = activity.prefs.getLong("default_playlist_id", -1L) == playlist.getId();
        holder.name.setText(playlist.getName());
        holder.marker.setVisibility(isDefault ? View.VISIBLE : View.GONE);
        Glide.with(holder.logo).load(playlist.getLogo()).placeholder(R.mipmap.ic_launcher).into(holder.logo);
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("playlist_id", playlist.getId());
            SourceLock.open(activity, intent);
        });
        holder.itemView.setOnLongClickListener(v -> {
            SourceLock.menu(activity, playlist, new PlaylistOptionsListener(activity, isDefault, playlist), isDefault);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return playlists == null ? 0 : playlists.size();
    }
}
