/*
 * Follows one path down a channel's tree (source, then content, then stream, then links) using the
 * indexes already set on the player. At each level that has remote_data, the fetched array
 * replaces the local list, but only when the reply contains that array. The player's indexes must
 * therefore fit the lists after replacement. UI work is posted back to the activity's thread.
 */
package tasks;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.calveza.model.Channel;
import app.calveza.player2.ChannelDialogTarget;
import app.calveza.player2.ChannelPlayer;
import app.calveza.player2.MediaSourceHelper;
import app.calveza.utils.AppUtils;
import app.playlist.PlaylistParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Loads a JSON channel on the player's executor: the chosen source (sourceIndex), content
 * (contentIndex) and stream (streamIndex), each level's remote_data fetched first, then plays the
 * stream's links. The dialogs of the three choices are built on the way.
 */
public final class ChannelLoadTask implements Runnable {
    public final ChannelPlayer player;
    public final int kind;
    public final AppCompatActivity activity;

    public ChannelLoadTask(ChannelPlayer player, int kind, AppCompatActivity activity) {
        this.player = player;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        Channel channel = player.channel;
        try {
            if (channel.remote_data != null) {
                JSONObject data = AppUtils.fetchRemoteConfig(channel.remote_data);
                if (data.has("sources")) channel.sources = PlaylistParser.parseSources(data.getJSONArray("sources"));
            }
            // An index past the end of the list, or a null list, throws here. The catch below then
            // shows the error message.
            Channel.SourceItem source = channel.sources.get(player.sourceIndex);
            if (source.remote_data != null) {
                JSONObject data = AppUtils.fetchRemoteConfig(source.remote_data);
                if (data.has("contents")) source.contents = PlaylistParser.parseContents(data.getJSONArray("contents"));
            }
            Channel.ContentItem content = source.contents.get(player.contentIndex);
            if (content.remote_data != null) {
                JSONObject data = AppUtils.fetchRemoteConfig(content.remote_data);
                if (data.has("streams")) content.streams = PlaylistParser.parseStreams(data.getJSONArray("streams"));
            }
            Channel.StreamItem stream = content.streams.get(player.streamIndex);
            if (stream.remote_data != null) {
                JSONObject data = AppUtils.fetchRemoteConfig(stream.remote_data);
                if (data.has("stream_links")) stream.stream_links = PlaylistParser.parseStreamLinks(data.getJSONArray("stream_links"));
            }
            // The chosen names become the title parts shown before the link name.
            for (String part : new String[]{source.name, content.name, stream.name}) {
                if (part != null && !part.trim().isEmpty()) player.titleParts.add(part);
            }
            // A copy of stream_links, so later changes to channel.urls leave the stream's own list
            // as it was.
            channel.urls = new ArrayList<>(stream.stream_links);
            activity.runOnUiThread(() -> {
                // The dialogs pass kind 2, 1 and 3 to ChannelDialogTarget for source, content and
                // stream.
                player.sourceDialog = dialog(channel.sources, "Chọn nguồn", player.sourceIndex, 2);
                player.contentDialog = dialog(source.contents, "Chọn nội dung", player.contentIndex, 1);
                player.qualityDialog = dialog(content.streams, "Chọn luồng", player.streamIndex, 3);
                player.prepareStreamLinks();
                // The link button opens the choices too, so it shows even for a single link.
                if (player.sourceDialog != null || player.contentDialog != null || player.qualityDialog != null) player.linkButton.setVisibility(View.VISIBLE);
            });
        } catch (Exception e) {
            // Any failed fetch, JSON error or bad index ends here. Lists already replaced at
            // earlier levels stay replaced.
            activity.runOnUiThread(() -> player.showError("Không tải được kênh! Vui lòng thử lại sau."));
        }
    }

    /** A choice dialog only where there is more than one item to choose from. */
    public androidx.appcompat.app.AlertDialog dialog(List<?> items, String title, int checked, int kind) {
        // A null, empty or one-item list offers nothing to choose, so null is returned and that
        // dialog field stays null.
        if (items == null || items.size() <= 1) return null;
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            Object item = items.get(i);
            String name = item instanceof Channel.SourceItem ? ((Channel.SourceItem) item).name
                    : item instanceof Channel.ContentItem ? ((Channel.ContentItem) item).name : ((Channel.StreamItem) item).name;
            // An item without a name is listed by its 1-based position; for example, an unnamed
            // third stream shows as 3.
            names[i] = name == null || name.isEmpty() ? String.valueOf(i + 1) : name;
        }
        return MediaSourceHelper.createSingleChoiceDialog(activity, names, title, checked, new ChannelDialogTarget(player, kind));
    }
}
