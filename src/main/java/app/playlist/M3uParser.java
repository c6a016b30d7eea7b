/*
 * Turns M3U text into channels in one pass over its lines, with three pieces of running state: the
 * current channel, its headers and its DRM info. Each #EXTINF line starts a channel and resets the
 * other two. Every later plain line becomes a StreamLink built from that state. Plain lines that
 * come before any #EXTINF are dropped.
 */
package app.playlist;

import app.calveza.model.Channel;
import app.calveza.model.StreamLink;
import app.calveza.player.SeriesPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Reads an M3U playlist: #EXTINF attributes (tvg-logo, group-title, episodes-url) and name, then
 * #EXTVLCOPT headers and #KODIPROP DRM lines, then one or more URL lines (url|Header=V&H2=V2).
 */
public final class M3uParser {
    /**
     * Matches key="value" pairs; group 2 is the text between the quotes and cannot contain a
     * double quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    public static ArrayList<Channel> parse(String body) {
        ArrayList<Channel> channels = new ArrayList<>();
        Channel channel = null;
        HashMap<String, String> headers = new HashMap<>();
        StreamLink.DrmInfo drm = null;
        for (String raw : body.split("\r?\n")) {
            String line = (String) new ChannelFunction(9).apply(raw);
            if (line.startsWith("#EXTINF")) {
                channel = new Channel();
                channel.urls = new ArrayList<>();
                headers = new HashMap<>();
                drm = null;
                // The name starts at the first comma after the last attribute; it may hold quotes.
                int start = 0;
                for (Matcher attributes = ATTRIBUTE.matcher(line); attributes.find(); ) start = attributes.end();
                // Example: for #EXTINF:-1 tvg-logo="a.png",News, HD the last match ends at the
                // closing quote. The first comma after that point is the one before News, so the
                // name is taken from News, HD.
                int comma = line.indexOf(',', start);
                channel.setName(comma < 0 ? "" : (String) new ChannelFunction(9).apply(line.substring(comma + 1)));
                // Attributes are read only to the left of that comma, so key="..." text inside the
                // name is ignored. With no comma, the name is empty and the whole line is
                // searched.
                Matcher attribute = ATTRIBUTE.matcher(comma < 0 ? line : line.substring(0, comma));
                while (attribute.find()) {
                    String key = (String) new ChannelFunction(10).apply(attribute.group(1));
                    if (key.equals("tvg-logo")) {
                        channel.setLogo(attribute.group(2));
                    } else if (key.equals("group-title")) {
                        channel.setGroup((String) new ChannelFunction(9).apply(attribute.group(2)));
                    }
                }
                SeriesPicker.parse(channel, line);
                channels.add(channel);
            } else if (line.startsWith("#EXTVLCOPT:")) {
                String[] option = (String[]) new ChannelFunction(0).apply(line.substring(11));
                String key = (String) new ChannelFunction(10).apply(new ChannelFunction(1).apply(option));
                if (key.equals("http-user-agent")) {
                    headers.put("User-Agent", (String) new ChannelFunction(2).apply(option));
                } else if (key.equals("http-referrer")) {
                    headers.put("Referer", (String) new ChannelFunction(2).apply(option));
                }
            } else if (line.startsWith("#KODIPROP:")) {
                String[] prop = (String[]) new ChannelFunction(3).apply(line.substring(10));
                String key = (String) new ChannelFunction(4).apply(prop);
                String value = (String) new ChannelFunction(5).apply(prop);
                if (key.endsWith("license_type") || key.endsWith("license_key")) {
                    // DrmInfo is created on a channel's first license line. A license_key value
                    // that starts with http is stored as the license URL; any other value is
                    // stored as the key.
                    if (drm == null) {
                        drm = new StreamLink.DrmInfo();
                        drm.headers = new HashMap<>();
                    }
                    if (key.endsWith("license_type")) {
                        drm.licenseType = value;
                    } else if (value.startsWith("http")) {
                        drm.licenseUrl = value;
                    } else {
                        drm.licenseKey = value;
                    }
                }
            } else if (channel != null && !line.isEmpty() && !line.startsWith("#")) {
                String[] parts = line.split("\\|", 2);
                StreamLink link = new StreamLink(null, null, parts[0], null);
                // Headers are copied into each link, so options that appear after a URL apply only
                // to later URLs. drm, by contrast, is the same object, so later license lines
                // still change links already added.
                link.headers.putAll(headers);
                if (parts.length > 1) {
                    // The text after the first | is split on &, and the later value wins for a
                    // repeated key. These entries override #EXTVLCOPT headers of the same name.
                    Map<String, String> extra = (Map<String, String>) Arrays.stream(parts[1].split("&")).map(new ChannelFunction(6))
                            .collect(Collectors.toMap(new ChannelFunction(7), new ChannelFunction(8), (a, b) -> b));
                    link.headers.putAll(extra);
                }
                link.drmInfo = drm;
                channel.urls.add(link);
            }
        }
        return channels;
    }
}
