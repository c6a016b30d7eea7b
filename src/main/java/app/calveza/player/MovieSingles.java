/*
 * Handles single-title movies from two fixed groups, whose playback can use a substituted
 * "playing" channel object in place of the catalog "original". prepare stores weak
 * playing-to-original links, and restore uses them to put the original back on a controller.
 * remember and catalog track which original was last chosen for each controller or panel, and
 * navigation finds the group list holding that movie. directSingle starts a one-url title at once
 * when its url carries a known marker, and isDirect tells whether the controller still shows it.
 * Objects are reached by reflection, and failures turn into false, null or no action.
 */
package app.calveza.player;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class MovieSingles {
    /**
     * Newest links are at the end, and every scan runs from the end so the latest link wins.
     * Collected links are pruned during scans.
     */
    private static final ArrayList<Link> originals = new ArrayList<Link>();
    /**
     * Guarded by its own monitor, not the class lock.
     */
    private static final WeakHashMap<Object, Object> direct = new WeakHashMap<Object, Object>();
    /**
     * Keys are controllers or panels, and each value is the movie-group channel last chosen for
     * it.
     */
    private static final WeakHashMap<Object, Object> selected = new WeakHashMap<Object, Object>();

    private static final class Link {
        final WeakReference<Object> playing;
        final WeakReference<Object> original;

        Link(Object playing, Object original) {
            this.playing = new WeakReference<Object>(playing);
            this.original = new WeakReference<Object>(original);
        }
    }

    private static Object field(Object object, String name) throws Exception {
        return object.getClass().getField(name).get(object);
    }

    /**
     * A null group becomes "null", which matches neither name.
     */
    private static boolean movies(Object channel) throws Exception {
        String group = String.valueOf(field(channel, "group"));
        return "PHIM LẺ".equals(group) || "PHIM CHIẾU RẠP".equals(group);
    }

    /**
     * A channel outside the two groups leaves any earlier entry in place.
     */
    public static synchronized void remember(Object controller, Object channel) {
        try {
            if (movies(channel)) selected.put(controller, channel);
        } catch (Exception ignored) {}
    }

    /**
     * True only for a movie-group channel with exactly one label and exactly one url.
     */
    public static boolean autoSingle(Object channel, ArrayList<?> labels, ArrayList<?> urls) {
        try {
            return movies(channel) && labels != null && urls != null
                    && labels.size() == 1 && urls.size() == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Requires group "PHIM LẺ", exactly one url containing one of the four markers, and the
     * channel being the controller's current channel. Clearing episodes_url and recording the pair
     * happen before playChannel is invoked.
     */
    public static boolean directSingle(Object controller, Object channel, ArrayList<?> labels, ArrayList<?> urls) {
        if (controller == null || channel == null || labels == null || urls == null
                || labels.size() != 1 || urls.size() != 1) return false;
        try {
            if (!"PHIM LẺ".equals(String.valueOf(field(channel, "group")))) return false;
            Object urlField = field(channel, "urls");
            if (!(urlField instanceof ArrayList) || ((ArrayList) urlField).size() != 1) return false;
            Object selectedUrl = ((ArrayList) urlField).get(0);
            String url = String.valueOf(field(selectedUrl, "url"));
            if (!url.contains("vsmov-play.m3u8") && !url.contains("extra-play.m3u8")
                    && !url.contains("vsmov-test.invalid/play")
                    && !url.contains("extra-movies.invalid/play")) return false;
            if (field(controller, "channel") != channel) return false;
            channel.getClass().getField("episodes_url").set(channel, "");
            // The direct monitor is released before remember takes the class lock, so the two
            // locks are never held together here.
            synchronized (direct) {
                direct.put(controller, channel);
            }
            remember(controller, channel);
            // An exception from playChannel gives false, although episodes_url is already cleared
            // and the pair recorded.
            controller.getClass().getMethod("playChannel").invoke(controller);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isDirect(Object controller) {
        synchronized (direct) {
            try {
                // True only while channel is still the object recorded for this controller. A later
                // change makes it false without removing the entry.
                return direct.get(controller) == field(controller, "channel");
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Calls navigation, which can also move the panel's channel to the matching list entry.
     * Navigation needs at least two entries.
     */
    public static boolean canNavigate(Object fragment) {
        try {
            Object main = field(fragment, "mainPanel");
            Object current = field(main, "channel");
            if (current == null) return false;
            Object movie = catalog(main, current);
            if (movie == null || !"PHIM LẺ".equals(String.valueOf(field(movie, "group")))) return false;
            ArrayList playableNavigation = navigation(fragment);
            return playableNavigation != null && playableNavigation.size() > 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Decides which original the current channel stands for: the remembered one if it is the same
     * object, if a link pairs current with it, or if the names match. Otherwise the entry is
     * forgotten and current is used. For example, a playing copy renamed by prepare still maps to
     * its original by name after its link has been collected.
     */
    private static synchronized Object catalog(Object main, Object current) {
        Object remembered = selected.get(main);
        if (remembered == null) return current;
        if (current == remembered) return remembered;

        for (int i = originals.size() - 1; i >= 0; i--) {
            Link link = originals.get(i);
            Object channel = link.playing.get();
            if (channel == null) originals.remove(i);
            else if (channel == current && link.original.get() == remembered) return remembered;
        }
        try {
            if (String.valueOf(field(current, "name")).equals(String.valueOf(field(remembered, "name")))) {
                return remembered;
            }
        } catch (Exception ignored) {}
        selected.remove(main);
        return current;
    }

    /**
     * Removes earlier links for the same playing object, so each one maps to a single original.
     * The playing object then gets a cleared episodes_url and the original's name.
     */
    public static synchronized void prepare(Object original, Object playing) {
        try {
            for (int i = originals.size() - 1; i >= 0; i--) {
                Object channel = originals.get(i).playing.get();
                if (channel == null || channel == playing) originals.remove(i);
            }
            originals.add(new Link(playing, original));
            playing.getClass().getField("episodes_url").set(playing, "");
            playing.getClass().getField("name").set(playing, field(original, "name"));
        } catch (Exception ignored) {}
    }

    /**
     * Stops at the newest link for the current channel.
     */
    public static synchronized void restore(Object controller) {
        try {
            Object channel = field(controller, "channel");
            for (int i = originals.size() - 1; i >= 0; i--) {
                Link link = originals.get(i);
                Object playing = link.playing.get();
                if (playing == null) originals.remove(i);
                else if (playing == channel) {
                    Object original = link.original.get();
                    // If the original has been collected, channel is left unchanged, but the search
                    // still stops.
                    if (original != null) {
                        controller.getClass().getField("channel").set(controller, original);
                        remember(controller, original);
                    }
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns null if there is no current channel, if the map field is not a Map, or if no list
     * holds the movie. The current group is tried first, then the map's lists in iteration order.
     */
    public static ArrayList<?> navigation(Object fragment) {
        try {
            Object main = field(fragment, "mainPanel");
            Object current = field(main, "channel");
            if (current == null) return null;
            Object movie = catalog(main, current);
            Object map = field(fragment, "channelsByGroup");
            Object group = field(fragment, "currentGroup");
            if (!(map instanceof Map)) return null;

            // The current group's list is tried first, then every list in the map's iteration
            // order. Setting main's channel to the match keeps later identity checks consistent.
            Object list = ((Map) map).get(group);
            if (list instanceof ArrayList) {
                Object equivalent = matching((ArrayList<?>) list, movie);
                if (equivalent != null) {
                    main.getClass().getField("channel").set(main, equivalent);
                    remember(main, equivalent);
                    return (ArrayList<?>) list;
                }
            }
            for (Object value : ((Map) map).values()) {
                if (value instanceof ArrayList) {
                    Object equivalent = matching((ArrayList<?>) value, movie);
                    if (equivalent != null) {
                        main.getClass().getField("channel").set(main, equivalent);
                        remember(main, equivalent);
                        return (ArrayList<?>) value;
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * contains uses equals. The fallback returns the first entry whose name and group strings both
     * match.
     */
    private static Object matching(ArrayList<?> list, Object original) throws Exception {
        if (list.contains(original)) return original;
        String name = String.valueOf(field(original, "name"));
        String group = String.valueOf(field(original, "group"));
        for (Object value : list) {
            if (value != null && name.equals(String.valueOf(field(value, "name")))
                    && group.equals(String.valueOf(field(value, "group")))) return value;
        }
        return null;
    }

    /**
     * Copies the name only when the original belongs to one of the two movie groups.
     */
    public static void align(Object original, Object playing) {
        try {
            if (!movies(original)) return;
            playing.getClass().getField("name").set(playing, field(original, "name"));
        } catch (Exception ignored) {}
    }
}
