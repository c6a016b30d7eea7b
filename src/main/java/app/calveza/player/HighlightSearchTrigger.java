/*
 * A Runnable that waits for the YouTube search category to be selected and filled, then opens a
 * search panel. If the owner's currentGroup is that category, it polls until the category's list
 * in channelsByGroup is non-empty. It then clears the visible list, puts the first entry on
 * mainPanel's channel field and calls YoutubeSearch.open with the panel. Every field and method is
 * reached by reflection.
 */
package app.calveza.player;

import android.os.Handler;
import android.util.Log;

import java.util.Map;

public final class HighlightSearchTrigger implements Runnable {
    private final Object owner;
    /**
     * Counts polls: with a limit of 12 and a 250 ms delay, it reposts 11 times, about 2.75
     * seconds, before giving up.
     */
    private int attempts;

    public HighlightSearchTrigger(Object fragment) {
        this.owner = fragment;
    }

    private static Object field(Object object, String name) throws Exception {
        return object.getClass().getField(name).get(object);
    }

    @Override
    public void run() {
        try {
            Object selected = field(owner, "currentGroup");
            Log.d("YoutubeSearch", "Sidebar selected: " + selected);
            if (!"TÌM VIDEO YOUTUBE".equals(selected)) return;

            Object categoriesObject = field(owner, "channelsByGroup");
            Object valuesObject = categoriesObject instanceof Map
                    ? ((Map<?, ?>) categoriesObject).get("TÌM VIDEO YOUTUBE") : null;
            if (!(valuesObject instanceof java.util.ArrayList<?>)
                    || ((java.util.ArrayList<?>) valuesObject).isEmpty()) {
                // new Handler() uses the looper of the thread running this task, so each retry
                // runs on that same thread.
                if (++attempts < 12) new Handler().postDelayed(this, 250);
                return;
            }

            Object movie = ((java.util.ArrayList<?>) valuesObject).get(0);
            Object page = field(movie, "episodes_url");
            // Only an entry whose page starts with youtube-search: opens the search; any other
            // first entry ends the task.
            if (page == null || !String.valueOf(page).startsWith("youtube-search:")) return;

            owner.getClass().getMethod("populateChannels", java.util.ArrayList.class).invoke(owner, new java.util.ArrayList<>());
            Object panel = field(owner, "mainPanel");
            panel.getClass().getField("channel").set(panel, movie);
            Class.forName("app.calveza.modern.YoutubeSearch")
                    .getMethod("open", Object.class).invoke(null, panel);
        } catch (Exception e) {
            Log.w("YoutubeSearch", "Cannot open search from menu", e);
        }
    }
}
