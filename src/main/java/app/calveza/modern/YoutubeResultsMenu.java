/*
 * Reaches by reflection into an activity's private "catalog" map and its browser object to remove
 * or redisplay the rows of the two search groups. clear drops every row in those groups except the
 * group's own entry row, the one whose name equals the group. show collects the remaining rows per
 * group, puts each group's search tile back at the front and stores the lists in the browser's
 * groupedChannels. It then refreshes the visible list if one of these groups is selected. Failures
 * are logged, not thrown.
 */
package app.calveza.modern;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class YoutubeResultsMenu {
    private YoutubeResultsMenu() {}

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so the field
     * must be declared there or NoSuchFieldException reaches the caller's catch.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    public static void clear(Object activity) {
        try {
            LinkedHashMap catalog = (LinkedHashMap) field(activity, "catalog");
            Iterator iterator = catalog.entrySet().iterator();
            while (iterator.hasNext()) {
                Object row = ((Map.Entry) iterator.next()).getValue();
                if (row == null) continue;
                // getField finds only public fields, inherited ones included, so "group" and
                // "name" must be public on the row's class.
                Object group = row.getClass().getField("group").get(row);
                Object name = row.getClass().getField("name").get(row);
                // A row whose group is "TÌM BÀI HÁT" and whose name is also "TÌM BÀI HÁT" is kept;
                // any other name in that group is removed. Removing through the iterator avoids a
                // ConcurrentModificationException.
                if (("TÌM VIDEO YOUTUBE".equals(group) || "TÌM BÀI HÁT".equals(group)) && !group.equals(name)) iterator.remove();
            }
        } catch (Exception error) {
            Log.w("YoutubeSearch", "Cannot clear old results", error);
        }
    }

    public static void show(Object activity) {
        try {
            WeakReference reference = (WeakReference) field(activity, "browser");
            Object browser = reference == null ? null : reference.get();
            // The browser is held weakly; once it has been collected there is nothing to refresh.
            if (browser == null) return;
            LinkedHashMap source = (LinkedHashMap) field(activity, "catalog");
            ArrayList videos = new ArrayList(), songs = new ArrayList();
            LinkedHashMap tiles = (LinkedHashMap) browser.getClass().getField("groupedChannels").get(browser);
            for (Object row : source.values()) {
                if (row == null) continue;
                Object group = row.getClass().getField("group").get(row);
                Object name = row.getClass().getField("name").get(row);
                // Same filter as clear, so show lists exactly the rows that clear would remove.
                if ("TÌM VIDEO YOUTUBE".equals(group) && !group.equals(name)) videos.add(row);
                if ("TÌM BÀI HÁT".equals(group) && !group.equals(name)) songs.add(row);
            }
            // keepTile has to run before the puts below, because it reads the old list under the
            // group key to find the search tile.
            keepTile(tiles, "TÌM VIDEO YOUTUBE", videos);
            keepTile(tiles, "TÌM BÀI HÁT", songs);
            tiles.put("TÌM VIDEO YOUTUBE", videos);
            tiles.put("TÌM BÀI HÁT", songs);
            Object active = browser.getClass().getField("selectedGroup").get(browser);
            // The visible list is redrawn only when one of the two search groups is the selected
            // one.
            if ("TÌM VIDEO YOUTUBE".equals(active)) browser.getClass().getMethod("showChannels", ArrayList.class).invoke(browser, videos);
            if ("TÌM BÀI HÁT".equals(active)) browser.getClass().getMethod("showChannels", ArrayList.class).invoke(browser, songs);
            VoiceSearchActivity.clearCompletedInput();
        } catch (Exception error) {
            Log.w("YoutubeSearch", "Cannot show video results", error);
        }
    }

    // Puts the group's search entry tile back at the front of the new list.
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void keepTile(LinkedHashMap tiles, String group, ArrayList list) {
        try {
            Object rows = tiles.get(group);
            // An absent group or a value that is not a List leaves the new list without a tile.
            if (!(rows instanceof List)) return;
            for (Object item : (List) rows) {
                // String.valueOf turns a null episodes_url into "null", which fails the prefix
                // test, so such items are skipped.
                if (item == null || !String.valueOf(item.getClass().getField("episodes_url").get(item)).startsWith("youtube-search:")) continue;
                // Only the first matching item is moved over, at index 0.
                list.add(0, item);
                return;
            }
        } catch (Exception ignored) {}
    }
}
