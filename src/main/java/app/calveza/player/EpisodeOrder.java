/*
 * Orders parallel lists of episode names and URLs in place, dropping later entries whose URL
 * repeats. Each name is parsed into a language rank, a server suffix after " · ", and season and
 * episode numbers; entries sort by those in that order, then by original position.
 */
package app.calveza.player;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EpisodeOrder {
    private EpisodeOrder() {
    }

    /**
     * Both patterns match case-insensitively; number() parses the first digit run after the
     * keyword.
     */
    private static final Pattern SEASON = Pattern.compile("(?iu)ph[aầ]n\\s*(\\d+)");

    private static final Pattern EPISODE = Pattern.compile("(?iu)t[aậ]p\\s*(\\d+)");

    private static final class Entry {
        final String name;

        final String url;

        final int original;

        final int language;

        final int season;

        final int episode;

        final String server;

        Entry(String name, String url, int original) {
            this.name = name;
            this.url = url;
            this.original = original;
            // Example: a name ending "3 · S2" whose visible part holds the episode keyword with 3
            // gives server "S2" and episode 3; season defaults to 1 and a missing episode to
            // Integer.MAX_VALUE, so unnumbered entries sort last.
            int marker = name.lastIndexOf(" · ");
            server = marker < 0 ? "" : name.substring(marker + 3);
            String visible = marker < 0 ? name : name.substring(0, marker);
            season = number(SEASON, visible, 1);
            episode = number(EPISODE, visible, Integer.MAX_VALUE);
            // Language is read from the whole name, server suffix included.
            language = language(name);
        }
    }

    /**
     * NFD decomposition plus mark removal strips accents; đ and Đ are mapped separately because
     * they do not decompose.
     */
    private static String fold(String value) {
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "")
                .replace('đ', 'd').replace('Đ', 'D')
                .toLowerCase(Locale.ROOT);
    }

    private static int number(Pattern pattern, String value, int missing) {
        Matcher matcher = pattern.matcher(value);
        if (!matcher.find()) return missing;
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return missing;
        }
    }

    /**
     * Unrecognised names rank 3, after all tagged languages.
     */
    private static int language(String value) {
        String folded = fold(value);
        if (folded.contains("thuyet minh")) return 0;
        if (folded.contains("long tieng")) return 1;
        if (folded.contains("vietsub") || folded.contains("viet sub")) return 2;
        return 3;
    }

    public static void sort(ArrayList<String> names, ArrayList<String> urls) {
        // With null lists, mismatched sizes or fewer than two names, nothing changes, duplicates
        // included.
        if (names == null || urls == null || names.size() != urls.size() || names.size() < 2)
            return;

        ArrayList<Entry> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < names.size(); i++) {
            Entry entry = new Entry(names.get(i), urls.get(i), i);
            // The first entry per URL is kept, whatever the later names are.
            if (!seen.add(entry.url)) continue;
            entries.add(entry);
        }
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry left, Entry right) {
                int value = Integer.compare(left.language, right.language);
                if (value != 0) return value;
                value = fold(left.server).compareTo(fold(right.server));
                if (value != 0) return value;
                value = Integer.compare(left.season, right.season);
                if (value != 0) return value;
                value = Integer.compare(left.episode, right.episode);
                if (value != 0) return value;
                return Integer.compare(left.original, right.original);
            }
        });
        // Both lists are rewritten in place and may end up shorter.
        names.clear();
        urls.clear();
        for (Entry entry : entries) {
            names.add(entry.name);
            urls.add(entry.url);
        }
    }
}
