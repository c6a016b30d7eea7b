/*
 * Turns playlist JSON into a flat list of Channel objects. parsePlaylist walks groups and their
 * channels. Each channel's tree then descends through parseSources, parseContents, parseStreams
 * and parseStreamLinks, with parseRemoteData filling the optional remote_data at each level.
 * Errors inside one channel drop only that channel, while malformed group structure aborts the
 * whole parse.
 */
package app.playlist;

import app.calveza.model.Channel;
import app.calveza.model.StreamLink;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistParser extends PlaylistFetcher {
    public final ArrayList parsePlaylist(String jsonString) throws JSONException {
        ArrayList playlist = new ArrayList();
        JSONObject root = new JSONObject(jsonString);

        // A root without groups yields an empty list rather than an error.
        if (root.has("groups")) {
            JSONArray groups = root.getJSONArray("groups");

            for (int g = 0; g < groups.length(); g++) {
                JSONObject groupObj = groups.getJSONObject(g);
                // Every channel in the group gets this trimmed name, or "" when the group has
                // none.
                String groupName = groupObj.optString("name", "").trim();

                if (groupObj.has("channels")) {
                    JSONArray channels = groupObj.getJSONArray("channels");

                    for (int c = 0; c < channels.length(); c++) {
                        // This lookup sits outside the try, so a channel entry that is not an
                        // object throws out of parsePlaylist instead of being skipped.
                        JSONObject channelObj = channels.getJSONObject(c);
                        Channel channel;
                        // Any JSONException from here on, including one from the nested parsers,
                        // discards only this channel; for example, an image given as a string
                        // fails getJSONObject while its siblings still parse.
                        try {
                            channel = new Channel();
                            channel.type = Channel.ChannelType.JSON;
                            channel.setName(channelObj.optString("name", ""));
                            channel.setGroup(groupName);

                            if (channelObj.has("image")) {
                                JSONObject imgObj = channelObj.getJSONObject("image");
                                channel.setLogo(imgObj.optString("url", ""));
                            }

                            if (channelObj.has("sources")) {
                                channel.sources = parseSources(channelObj.getJSONArray("sources"));
                            }


                            // An explicit JSON null is treated like an absent key; any other value
                            // must be an object.
                            if (channelObj.has("remote_data") && !channelObj.isNull("remote_data")) {
                                channel.remote_data = parseRemoteData(channelObj.getJSONObject("remote_data"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            channel = null;
                        }


                        if (channel != null) {
                            playlist.add(channel);
                        }
                    }
                }
            }
        }
        return playlist;
    }

    // ==================== SOURCES PARSING ====================
    public static ArrayList parseSources(JSONArray sourcesArray) throws JSONException {
        ArrayList sources = new ArrayList();
        for (int i = 0; i < sourcesArray.length(); i++) {
            JSONObject sourceObj = sourcesArray.getJSONObject(i);
            Channel.SourceItem source = new Channel.SourceItem();

            // A missing id or name becomes "", not null, as at every level below.
            source.id = sourceObj.optString("id", "");
            source.name = sourceObj.optString("name", "");

            if (sourceObj.has("remote_data") && !sourceObj.isNull("remote_data")) {
                source.remote_data = parseRemoteData(sourceObj.getJSONObject("remote_data"));
            }

            // A contents value that is not an array throws here and, through parsePlaylist's
            // catch, loses the whole channel.
            if (sourceObj.has("contents")) {
                source.contents = parseContents(sourceObj.getJSONArray("contents"));
            }

            // A source is kept even with no contents; its contents field then stays as
            // Channel.SourceItem initialises it.
            sources.add(source);
        }
        return sources;
    }

    // ==================== CONTENTS PARSING ====================
    public static ArrayList parseContents(JSONArray contentsArray) throws JSONException {
        ArrayList contents = new ArrayList();
        for (int i = 0; i < contentsArray.length(); i++) {
            JSONObject contentObj = contentsArray.getJSONObject(i);
            Channel.ContentItem content = new Channel.ContentItem();

            content.id = contentObj.optString("id", "");
            content.name = contentObj.optString("name", "");

            if (contentObj.has("remote_data") && !contentObj.isNull("remote_data")) {
                content.remote_data = parseRemoteData(contentObj.getJSONObject("remote_data"));
            }

            // Streams follow the same rule as contents: if the key is present, its value must be
            // an array.
            if (contentObj.has("streams")) {
                content.streams = parseStreams(contentObj.getJSONArray("streams"));
            }


            contents.add(content);
        }
        return contents;
    }

    // ==================== STREAMS PARSING ====================
    public static ArrayList parseStreams(JSONArray streamsArray) throws JSONException {
        ArrayList streams = new ArrayList();
        for (int i = 0; i < streamsArray.length(); i++) {
            JSONObject streamObj = streamsArray.getJSONObject(i);
            Channel.StreamItem stream = new Channel.StreamItem();

            stream.id = streamObj.optString("id", "");
            stream.name = streamObj.optString("name", "");

            if (streamObj.has("remote_data") && !streamObj.isNull("remote_data")) {
                stream.remote_data = parseRemoteData(streamObj.getJSONObject("remote_data"));
            }

            // Links are filtered inside parseStreamLinks, so a stream may end up with an empty
            // link list.
            if (streamObj.has("stream_links")) {
                stream.stream_links = parseStreamLinks(streamObj.getJSONArray("stream_links"));
            }

            streams.add(stream);
        }
        return streams;
    }

    // ==================== STREAM LINKS PARSING ====================
    public static ArrayList parseStreamLinks(JSONArray linksArray) throws JSONException {
        ArrayList links = new ArrayList();

        for (int i = 0; i < linksArray.length(); i++) {
            JSONObject linkObj = linksArray.getJSONObject(i);

            String id = linkObj.optString("id", "");

            // Only a missing name gets the 1-based fallback, so the third link becomes "Stream 3";
            // a present but blank name trims to "" and stays.
            String name =
                    linkObj.optString("name", "Stream " + (i + 1))
                            .trim();

            // Trimmed because an empty result decides below whether the link is kept at all.
            String url =
                    linkObj.optString("url", "").trim();

            String type =
                    linkObj.optString("type", "");

            // A new map per link keeps links from sharing headers; with a repeated key, the later
            // value replaces the earlier one.
            HashMap<String, String> headers = new HashMap<>();

            if (linkObj.has("request_headers")) {

                JSONArray headersArray =
                        linkObj.getJSONArray("request_headers");

                for (int j = 0; j < headersArray.length(); j++) {

                    // Unlike parseRemoteData, a non-object header entry throws here, which drops
                    // the enclosing channel.
                    JSONObject headerObj =
                            headersArray.getJSONObject(j);

                    String key =
                            headerObj.optString("key", "");

                    String value =
                            headerObj.optString("value", "");

                    // Entries with an empty key are skipped; an empty value is allowed.
                    if (!key.isEmpty()) {
                        headers.put(key, value);
                    }
                }
            }

            ArrayList subtitles =
                    new ArrayList();

            if (linkObj.has("subtitles")) {

                JSONArray subtitlesArray =
                        linkObj.getJSONArray("subtitles");

                for (int j = 0; j < subtitlesArray.length(); j++) {

                    JSONObject subtitleObj =
                            subtitlesArray.getJSONObject(j);

                    StreamLink.SubtitleItem item =
                            new StreamLink.SubtitleItem();

                    item.url =
                            subtitleObj.optString("url", "");

                    // A missing label gets a fixed fallback text, and a missing default flag is
                    // false, so several subtitles may end up marked default.
                    item.label =
                            subtitleObj.optString("label", "Mặc định");

                    item.isDefault =
                            subtitleObj.optBoolean("default", false);

                    // Subtitles without a URL are discarded.
                    if (!item.url.isEmpty()) {
                        subtitles.add(item);
                    }
                }
            }

            // A link with an empty URL is dropped after its headers and subtitles were parsed, so
            // that parsing is discarded.
            if (!url.isEmpty()) {

                links.add(
                        new StreamLink(
                                id,
                                name,
                                url,
                                type,
                                headers,
                                subtitles
                        )
                );
            }
        }

        return links;
    }
    // ==================== REMOTE DATA PARSING ====================


    public static Channel.RemoteData parseRemoteData(JSONObject obj) {

        // Uses only opt lookups for fields, so malformed parts are skipped rather than thrown, and
        // the method declares no JSONException.
        Channel.RemoteData data =
                new Channel.RemoteData();

        data.url =
                obj.optString("url", "");

        data.encrypted =
                obj.optBoolean("encrypted", false);

        if (obj.has("request_headers")) {

            // optJSONArray gives null for a non-array value, in which case no headers are added.
            JSONArray headersArray =
                    obj.optJSONArray("request_headers");

            if (headersArray != null) {

                for (int i = 0;
                     i < headersArray.length();
                     i++) {

                    JSONObject item =
                            headersArray.optJSONObject(i);

                    // Non-object entries are skipped here, where parseStreamLinks would throw.
                    if (item == null) continue;

                    String key =
                            item.optString("key", "");

                    String value =
                            item.optString("value", "");

                    if (!key.isEmpty()) {

                        // Relies on a new RemoteData already holding a non-null requestHeaders
                        // map.
                        data.requestHeaders.put(
                                key,
                                value
                        );
                    }
                }
            }
        }

        return data;
    }
}
