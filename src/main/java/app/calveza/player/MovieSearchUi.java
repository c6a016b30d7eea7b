/*
 * Adds a movie search entry to a host browser's channel list and opens a large dialog that
 * searches several movie sources, then launches or saves the chosen result as a host channel. Host
 * objects are reached by reflection, through public fields and no-argument methods, and host
 * classes are loaded by the activity's package name. attach wraps the list's adapter and click
 * listener. The Search dialog runs each query on one worker thread, posts results back to the main
 * looper, and drops stale results by comparing cancel tokens. Choosing a result passes through
 * authorize, then the access check, then a channel-open listener. openSaved turns a saved
 * channel's descriptor into fresh episode data on a background thread, replaces the controller's
 * channel and plays it, and the weak map keyed by controller stops overlapping resolves.
 */
package app.calveza.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.calveza.modern.VoiceSearchActivity;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MovieSearchUi {
    /**
     * TAB is at once the menu label, the dialog title and the marker item that MenuClick compares
     * against, so changing it changes all three.
     */
    public static final String TAB = "TÌM PHIM 6 NGUỒN";
    /**
     * Holds one cancel token for each controller that openSaved is currently resolving, so a
     * present key means a resolve is under way. Weak keys let a discarded controller drop out
     * without an explicit remove.
     */
    static final WeakHashMap<Object, MovieSearchApi.Cancel> loading = new WeakHashMap<>();

    /**
     * Reads a public field by name, inherited public fields included, as getField finds them. A
     * missing field throws NoSuchFieldException, which every caller here catches.
     */
    static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    /**
     * Invokes a public no-argument method by name and returns its result, boxed if it is
     * primitive.
     */
    private static Object call(Object o, String name) throws Exception {
        return o.getClass().getMethod(name).invoke(o);
    }

    /**
     * Calls a static no-argument valid() on the host's access class. A missing class or method
     * throws, so each caller treats an exception as a failed check.
     */
    static boolean valid(Activity a) throws Exception {
        return (Boolean) Class.forName(a.getPackageName() + ".access.Access")
                .getMethod("valid").invoke(null);
    }

    // Runs next directly for the current source; otherwise asks for the source password if one is stored.
    private static void authorize(Activity a, Object browser, String source,
            Runnable next) throws Exception {
        // The row's source is compared with the source key of the playlist the browser has open.
        // When they match, next runs at once with no prompt.
        Object playlist = field(browser, "playlist");
        if(source.equals(MovieStore.source(String.valueOf(call(playlist, "getName")),
                String.valueOf(call(playlist, "getUrl"))))) {
            next.run();
            return;
        }
        // Otherwise the stored playlists are scanned for ones with the same source key.
        Object data = Class.forName(a.getPackageName() + ".utils.PlaylistDatabaseHelper")
                .getMethod("getInstance", Context.class).invoke(null, a);
        Iterable<?> sources = (Iterable<?>) call(data, "getPlaylists");
        for(Object item : sources) {
            if(!source.equals(MovieStore.source(String.valueOf(call(item, "getName")),
                    String.valueOf(call(item, "getUrl"))))) continue;
            // SourceLock's key and prompt methods are looked up as declared members and made
            // accessible before they are invoked.
            Class<?> lock = Class.forName(a.getPackageName() + ".lock.SourceLock");
            Method key = lock.getDeclaredMethod("key", Object.class);
            key.setAccessible(true);
            String password = (String) key.invoke(null, item);
            // Only a matching playlist whose lock key is present in the private password
            // preferences is prompted. When no playlist matches, or none of them has a stored
            // password, the loop ends and next runs without a prompt.
            if(!a.getSharedPreferences("tlg_source_passwords", Context.MODE_PRIVATE)
                    .contains(password)) {
                continue;
            }
            Method prompt = lock.getDeclaredMethod("prompt", Activity.class,
                    Object.class, String.class, int.class, Runnable.class);
            prompt.setAccessible(true);
            // next is handed to prompt, and the return keeps it from also running at the end of
            // this method.
            prompt.invoke(null, a, item, password, 0, next);
            return;
        }
        next.run();
    }

    /**
     * Shows the wrapped adapter's items and appends one extra row at position delegate.getCount().
     * With a delegate of 5 items, positions 0 to 4 go to the delegate, and position 5 returns TAB
     * and draws extra's first view. The extra row gets view type delegate.getViewTypeCount(), one
     * past the delegate's range, so recycling never hands a delegate view to the extra row or the
     * reverse.
     */
    private static final class Menu extends BaseAdapter {
        final ListAdapter delegate, extra;
        Menu(ListAdapter d, ListAdapter e) {delegate=d; extra=e;}
        @Override public int getCount() {return delegate.getCount()+1;}
        @Override public Object getItem(int i) {
            return i==delegate.getCount()?TAB:delegate.getItem(i);
        }
        /**
         * Ids are plain positions, not the delegate's own ids.
         */
        @Override public long getItemId(int i) {return i;}
        @Override public int getItemViewType(int i) {
            return i==delegate.getCount()?delegate.getViewTypeCount():delegate.getItemViewType(i);
        }
        @Override public int getViewTypeCount() {return delegate.getViewTypeCount()+1;}
        @Override public View getView(int i, View v, ViewGroup p) {
            return i==delegate.getCount()?extra.getView(0,v,p):delegate.getView(i,v,p);
        }
    }

    /**
     * Intercepts clicks on the appended TAB row and forwards every other click to the listener it
     * replaced. The browser is held weakly so the list does not keep it alive, and a click after
     * it is collected is ignored.
     */
    private static final class MenuClick implements AdapterView.OnItemClickListener {
        final WeakReference<Object> ref; final AdapterView.OnItemClickListener original;
        MenuClick(Object browser, AdapterView.OnItemClickListener o) {
            ref=new WeakReference<>(browser); original=o;
        }
        @Override public void onItemClick(AdapterView<?> p, View v, int i, long id) {
            if(TAB.equals(p.getItemAtPosition(i))) {
                Object o = ref.get(); if(o==null) return;
                try {
                    // requireActivity is reached by reflection, and any exception from it or from
                    // building the dialog is logged instead of opening the search.
                    new Search((Activity)call(o,"requireActivity"), o).show();
                } catch(Exception e) {Log.w("MovieSearch","Cannot open search",e);}
            } else if(original!=null) original.onItemClick(p,v,i,id);
        }
    }
    /**
     * Adds the search row to the browser's channel list. A playlist whose source key is empty gets
     * no entry. Returning when the adapter is already a Menu, together with the listener type
     * check, makes a repeat call a no-op, so attach can run each time the list is rebuilt. A list
     * with no adapter yet is left alone.
     */
    public static void attach(Object browser) {
        try {
            Object playlist = field(browser, "playlist");
            if(MovieStore.source(String.valueOf(call(playlist, "getName")),
                    String.valueOf(call(playlist, "getUrl"))).isEmpty())
                return;
            ListView list = (ListView)field(browser, "channelList");
            ListAdapter delegate = list.getAdapter();
            if(delegate==null || delegate instanceof Menu) return;
            Context context = list.getContext();
            // The row layout is resolved by name from the host package's resources, so the extra
            // row uses the host's menu item layout.
            int layout = list.getResources().getIdentifier("menu_item",
                    "layout", context.getPackageName());
            list.setAdapter(new Menu(delegate, new ArrayAdapter<>(context,
                    layout, Arrays.asList(TAB))));
            // The current listener is captured before it is replaced, so MenuClick can forward
            // clicks on ordinary rows.
            if(!(list.getOnItemClickListener() instanceof MenuClick))
                list.setOnItemClickListener(new MenuClick(browser,
                        list.getOnItemClickListener()));
        } catch(Exception e) {Log.w("MovieSearch","Cannot add search entry",e);}
    }

    /**
     * Converts dp to pixels, rounding to nearest. At density 2.0, 16 dp gives 16*2+0.5 = 32.5,
     * truncated to 32; at density 1.5, 15 dp gives 22.5+0.5 = 23.
     */
    static int dp(Context c, int value) {
        return (int)(value*c.getResources().getDisplayMetrics().density+.5f);
    }
    /**
     * Starts from built-in labels for the six source keys and replaces each with the trimmed name
     * of a stored playlist whose source key matches. Only known keys are overwritten, blank names
     * keep the default, and when several playlists share a key the last one read wins. If the
     * database cannot be read, the defaults are returned.
     */
    private static Map<String, String> sourceLabels(Activity a) {
        Map<String, String> out = new HashMap<>(); out.put("kk", "KKPhim");
        out.put("mam", "Mầm Phim"); out.put("vs", "VSMOV");
        out.put("hihi", "HiHiPhim");
        out.put("np", "Nguồn Phim");
        out.put("cobe", "Rạp phim 6");
        try {
            Object data = Class.forName(a.getPackageName() + ".utils.PlaylistDatabaseHelper")
                    .getMethod("getInstance", Context.class).invoke(null, a);
            for(Object item : (Iterable<?>) call(data, "getPlaylists")) {
                String title = String.valueOf(call(item, "getName"));
                String source = MovieStore.source(title,
                        String.valueOf(call(item, "getUrl")));
                if(out.containsKey(source) && !title.trim().isEmpty())
                    out.put(source, title.trim());
            }
        } catch(Exception e) {Log.w("MovieSearch","Cannot read source titles",e);}
        return out;
    }

    /**
     * Rounded rectangle used for result cells and for the grid's focus selector. focus switches
     * the stroke from 1 to 4 pixels; corner radius and stroke widths are raw pixels, not dp.
     */
    static GradientDrawable background(int color, boolean focus) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(12f);
        d.setStroke(focus?4:1, focus?0xffff943f:0xff76503a);
        return d;
    }
    /**
     * Creates the host's Channel model by reflection and fills its public fields. chain goes into
     * episodes_url, and urls gets a single StreamLink only when stream is non-empty, otherwise an
     * empty list.
     */
    static Object channel(Activity a, String name, String logo,
            String chain, String stream, String group) throws Exception {
        Class<?> model = Class.forName(a.getPackageName() + ".model.Channel");
        Object channel = model.getConstructor().newInstance();
        model.getField("name").set(channel, name);
        model.getField("logo").set(channel, logo);
        model.getField("group").set(channel, group);
        model.getField("episodes_url").set(channel, chain);
        ArrayList<Object> links = new ArrayList<>();
        if(stream!=null && !stream.isEmpty())
            links.add(Class.forName(a.getPackageName()
                    + ".model.StreamLink").getConstructor(String.class)
                    .newInstance(stream));
        model.getField("urls").set(channel, links);
        return channel;
    }
    /**
     * A saved channel has no stream: its name is the title with the language name in brackets, and
     * its episodes_url is the descriptor for source, id and language, which openSaved later parses
     * to resolve fresh links.
     */
    static Object savedChannel(Activity a, MovieSearchApi.Row row,
            int language, String group) throws Exception {
        return channel(a, row.title + " [" + MovieSearchApi.language(language) + "]",
                row.poster, MovieSearchApi.descriptor(row.source, row.id, language),
                null, group);
    }
    /**
     * Collects the language codes 1 to 3 that the row's language text matches, in ascending order,
     * falling back to {1} so callers can always take element 0. A row matching codes 1 and 3 gives
     * {1,3}, and choose then offers two choices.
     */
    static int[] languages(MovieSearchApi.Row row) {
        ArrayList<Integer> out = new ArrayList<>();
        for(int language=1; language<=3; language++)
            if(MovieSearchApi.matches(row.language, language))
                out.add(language);
        if(out.isEmpty()) out.add(1);
        int[] result = new int[out.size()];
        for(int i=0; i<result.length; i++) result[i]=out.get(i);
        return result;
    }
    // Loads the poster through the app's bundled Glide.
    static void poster(Context c, String url, ImageView image) {
        if(!url.startsWith("https://")) return;
        try {
            Glide.with(c).load(url).into(image);
        } catch(Exception e) {Log.w("MovieSearch","Poster unavailable",e);}
    }

    /**
     * One search dialog session. Its fields are changed only on the main thread, and the worker
     * only runs MovieSearchApi.search and posts back. current holds the token of the newest
     * request, and any result whose token differs or is cancelled is dropped. The worker is shut
     * down when the dialog is dismissed, so an instance serves a single show.
     */
    static final class Search {
        final Activity activity;
        final Object browser;
        final Dialog dialog;
        final Handler main = new Handler(Looper.getMainLooper());
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        final ArrayList<MovieSearchApi.Row> rows = new ArrayList<>();
        final Map<String,String> labels;
        EditText query; Spinner source; TextView status;
        Button previous, next; GridView grid; BaseAdapter adapter;
        MovieSearchApi.Cancel current;
        /**
         * The query and source are captured when a search is submitted, so paging keeps using the
         * last submitted search even after the text or spinner changes.
         */
        int page = 1; String activeQuery = "", activeSource = "all";

        Search(Activity activity, Object browser) {
            this.activity=activity; this.browser=browser;
            dialog = new Dialog(activity); labels=sourceLabels(activity);
        }
        Button button(String text, LinearLayout row) {
            Button value = new Button(activity); value.setText(text);
            row.addView(value); return value;
        }
        void show() {
            // Both cloud helpers are initialised before any search can run.
            VsCloud.init(activity); ExtraCloud.init(activity);
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(activity,16), dp(activity,10),
                    dp(activity,16), dp(activity,10));
            root.setBackgroundColor(0xff211b16);
            TextView title = new TextView(activity); title.setText(TAB);
            title.setTextSize(20f); title.setTextColor(Color.WHITE);
            root.addView(title);
            LinearLayout searchRow = new LinearLayout(activity);
            query = new EditText(activity); query.setSingleLine(true);
            query.setTextColor(Color.WHITE); query.setHintTextColor(0xffbbbbbb);
            query.setHint("Nhập tên phim…");
            query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchRow.addView(query, new LinearLayout.LayoutParams(
                    0, dp(activity,50), 1f));
            source = new Spinner(activity);
            // The spinner order must match the position mapping in the search handlers: position 0
            // is all sources, then 1 to 6 are kk, mam, vs, hihi, np and cobe.
            source.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"Cả 6 nguồn", labels.get("kk"),
                    labels.get("mam"), labels.get("vs"),
                    labels.get("hihi"), labels.get("np"), labels.get("cobe")}));
            searchRow.addView(source, new LinearLayout.LayoutParams(dp(activity,180), dp(activity,50)));
            Button searchButton = button("Tìm", searchRow);
            // The voice button is added only on devices with a touchscreen. Its result goes into
            // query, and the search button is then clicked so the same handler runs.
            if(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                Button voice = button("Giọng nói", searchRow);
                voice.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View value) {
                        VoiceSearchActivity.begin(activity, query, new Runnable() {
                            @Override public void run() {searchButton.performClick();}
                        });
                    }
                });
            }
            root.addView(searchRow);
            status = new TextView(activity); status.setTextColor(0xffdddddd);
            status.setTextSize(14f);
            status.setText("Tìm trực tuyến trong toàn bộ kho phim. Giữ OK trên kết quả để yêu thích bản ngôn ngữ đầu tiên.");
            root.addView(status);
            grid = new GridView(activity); grid.setNumColumns(3);
            grid.setVerticalSpacing(dp(activity,8));
            grid.setHorizontalSpacing(dp(activity,8));
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            // Each getView call builds a new cell and ignores the recycled view.
            adapter = new BaseAdapter() {
                @Override public int getCount() {return rows.size();}
                @Override public Object getItem(int i) {return rows.get(i);}
                @Override public long getItemId(int i) {return i;}
                @Override public View getView(int index, View old, ViewGroup parent) {
                    MovieSearchApi.Row row = rows.get(index);
                    LinearLayout item = new LinearLayout(activity);
                    item.setOrientation(LinearLayout.VERTICAL);
                    item.setPadding(dp(activity,8), dp(activity,6), dp(activity,8), dp(activity,6));
                    item.setBackgroundDrawable(background(0xff2c241e, false));
                    // Cells do not take focus, so the grid keeps it and draws its selector over
                    // the current cell.
                    item.setFocusable(false);
                    ImageView image = new ImageView(activity);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    item.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 120)));
                    poster(activity, row.poster, image);
                    TextView name = new TextView(activity); name.setText(row.title);
                    name.setTextSize(16f); name.setTextColor(Color.WHITE);
                    name.setMaxLines(2); item.addView(name);
                    TextView meta = new TextView(activity);
                    meta.setText(labels.get(row.source) + " · " + row.year + " · " + row.language);
                    meta.setTextColor(0xffffb66d); meta.setTextSize(12f); meta.setMaxLines(2);
                    item.addView(meta); return item;
                }
            };
            grid.setAdapter(adapter);
            // A selector with a transparent fill, drawn on top, outlines the focused cell without
            // hiding it.
            grid.setSelector(background(0, true));
            grid.setDrawSelectorOnTop(true);
            root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> p, View v, int i, long id) {
                    choose(rows.get(i));
                }
            });
            // A long press saves the row under its first language in the browser's selected group,
            // then performs the cell's own long click and returns that result. Any failure shows a
            // toast and still consumes the event.
            grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override public boolean onItemLongClick(AdapterView<?> p, View v, int i, long id) {
                    try {
                        MovieSearchApi.Row row = rows.get(i);
                        Object saved = savedChannel(activity, row, MovieSearchUi.languages(row)[0],
                                String.valueOf(field(browser, "selectedGroup")));
                        MovieLibrary.online(v, saved, row.source);
                        return v.performLongClick();
                    } catch(Exception e) {
                        Toast.makeText(activity, "Không lưu được phim yêu thích", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
            });
            LinearLayout nav = new LinearLayout(activity);
            previous = button("Trang trước", nav); next = button("Trang sau", nav);
            Button back = button("Quay lại", nav); root.addView(nav);
            previous.setEnabled(false); next.setEnabled(false);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    activeQuery = query.getText().toString().trim();
                    // Maps the spinner position to a source key: position 3 gives vs, and position
                    // 0 gives all. Every new search starts at page 1.
                    activeSource = source.getSelectedItemPosition()==1?"kk":source.getSelectedItemPosition()==2?"mam":source.getSelectedItemPosition()==3?"vs":source.getSelectedItemPosition()==4?"hihi":source.getSelectedItemPosition()==5?"np":source.getSelectedItemPosition()==6?"cobe":"all";
                    load(1);
                }
            });
            query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                    // Both the IME search action and a hardware Enter key-down start the same
                    // search as the button; returning true consumes the event.
                    if(id==EditorInfo.IME_ACTION_SEARCH || (event!=null &&
                            event.getAction()==KeyEvent.ACTION_DOWN &&
                            event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
                        activeQuery = query.getText().toString().trim();
                        activeSource = source.getSelectedItemPosition()==1?"kk":source.getSelectedItemPosition()==2?"mam":source.getSelectedItemPosition()==3?"vs":source.getSelectedItemPosition()==4?"hihi":source.getSelectedItemPosition()==5?"np":source.getSelectedItemPosition()==6?"cobe":"all";
                        load(1);
                        return true;
                    }
                    return false;
                }
            });
            previous.setOnClickListener(new View.OnClickListener() {
                // The paging buttons are enabled only after a successful load, and previous only
                // when page is above 1, so a requested page never drops below 1.
                @Override public void onClick(View v) {load(page-1);}
            });
            next.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {load(page+1);}
            });
            back.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {dialog.dismiss();}
            });
            dialog.setContentView(root);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface v) {
                    // Stops any pending search, then re-checks the browser list at the index of selectedGroup
                    // in groupNames. Failures here are ignored.
                    if(current!=null) current.cancel(); worker.shutdownNow();
                    try {
                        ListView list = (ListView)field(browser, "channelList");
                        ArrayList<?> groupNames = (ArrayList<?>)field(browser, "groupNames");
                        list.setItemChecked(groupNames.indexOf(field(browser, "selectedGroup")), true);
                    } catch(Exception e) {}
                }
            });
            dialog.show();
            // The window is sized after show to 94% of the screen; 1920x1080 pixels gives
            // 1804x1015.
            dialog.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels*.94),
                    (int)(activity.getResources().getDisplayMetrics().heightPixels*.94));
            query.requestFocus();
        }
        /**
         * Loads one page for the captured query and source. The trimmed query must be 1 to 100
         * characters; otherwise only the status changes, with the earlier request already
         * cancelled. A new token replaces current, so only the newest request's result is applied.
         */
        void load(int requested) {
            if(current!=null) current.cancel();
            if(activeQuery.isEmpty() || activeQuery.length()>100) {
                status.setText("Nhập tên phim từ 1 đến 100 ký tự");
                return;
            }
            if(current!=null) current.cancel();
            final MovieSearchApi.Cancel cancel = current = new MovieSearchApi.Cancel();
            final String keyword = activeQuery, selected = activeSource;
            previous.setEnabled(false); next.setEnabled(false); status.setText("Đang tìm phim…");
            InputMethodManager manager = (InputMethodManager)activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if(manager!=null)
                manager.hideSoftInputFromWindow(query.getWindowToken(), 0);
            // The single-thread worker runs requests one at a time, so a new request waits behind
            // one that is still running.
            worker.execute(new Runnable() {
                @Override public void run() {
                    try {
                        final MovieSearchApi.Page result = MovieSearchApi.search(
                                keyword, selected, requested, cancel, MovieSearchApi.HTTP);
                        main.post(new Runnable() {
                            @Override public void run() {
                                // The result is discarded if a newer request replaced this token,
                                // the token was cancelled, or the dialog closed. page changes only
                                // here, so a failed request keeps the last page shown.
                                if(cancel!=current || cancel.cancelled || !dialog.isShowing()) return;
                                page=requested; rows.clear(); rows.addAll(result.rows);
                                adapter.notifyDataSetChanged();
                                previous.setEnabled(page>1); next.setEnabled(result.more);
                                status.setText("Trang "+page+" · "+rows.size()+" kết quả"+
                                        (result.error.isEmpty()?"":" · "+result.error));
                                if(rows.size()>0) {
                                    grid.setSelection(0); grid.requestFocus();
                                }
                            }
                        });
                    } catch(final Exception e) {
                        main.post(new Runnable() {
                            @Override public void run() {
                                // On failure the message goes into status. next stays disabled
                                // from load, and previous is re-enabled from the unchanged page.
                                if(cancel==current && !cancel.cancelled && dialog.isShowing()) {
                                    status.setText("Không tìm được phim: " + e.getMessage());
                                    previous.setEnabled(page>1);
                                }
                            }
                        });
                    }
                }
            });
        }
        /**
         * A row with one language opens directly. Otherwise a dialog lists the language names, and
         * the picked index maps back into the same languages array.
         */
        void choose(final MovieSearchApi.Row row) {
            final int[] languages = MovieSearchUi.languages(row);
            if(languages.length==1) {launch(row, languages[0]); return;}
            String[] names = new String[languages.length];
            for(int i=0; i<names.length; i++) names[i]=MovieSearchApi.language(languages[i]);
            new AlertDialog.Builder(activity).setTitle(row.title+" · Chọn ngôn ngữ")
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int i) {
                            launch(row, languages[i]);
                        }
                    }).setNegativeButton("Quay lại", null).show();
        }
        /**
         * Launching waits on the source lock through authorize. An exception from the reflective
         * lock lookup shows a toast and does not launch.
         */
        void launch(final MovieSearchApi.Row row, final int language) {
            try {
                MovieSearchUi.authorize(activity, browser, row.source, new Runnable() {
                    @Override public void run() {launchAuthorized(row, language);}
                });
            } catch(Exception e) {
                Log.w("MovieSearch","Cannot verify source lock",e);
                Toast.makeText(activity, "Không kiểm tra được mật khẩu nguồn; hãy mở lại nguồn từ menu", Toast.LENGTH_LONG).show();
            }
        }
        /**
         * Returns silently unless the access check passes. The channel is recorded with
         * MovieLibrary.online on a detached anchor view, the dialog is dismissed, and the host's
         * ChannelOpenListener is built with 0 and the channel, then clicked with that anchor. Its
         * constructor is looked up by the channel's runtime class, so that exact parameter type
         * must be declared.
         */
        void launchAuthorized(MovieSearchApi.Row row, int language) {
            try {
                if(!MovieSearchUi.valid(activity)) return;
                Object saved = savedChannel(activity, row, language,
                        String.valueOf(field(browser, "selectedGroup")));
                View anchor = new View(activity);
                MovieLibrary.online(anchor, saved, row.source);
                dialog.dismiss();
                View.OnClickListener listener = (View.OnClickListener) Class
                        .forName("app.calveza.adapter.ChannelOpenListener")
                        .getConstructor(int.class, saved.getClass())
                        .newInstance(0, saved);
                listener.onClick(anchor);
            } catch(Exception e) {
                Log.w("MovieSearch","Cannot launch result",e);
                Toast.makeText(activity, "Không mở được phim đã chọn", Toast.LENGTH_SHORT).show();
            }
        }
    }
    // Re-resolves a saved search result to fresh stream links before the controller plays it.
    public static boolean openSaved(final Object controller) {
        // Returns false when the controller has no channel or its channel is not a saved search
        // result. Returns true once this method has taken over, including when a resolve is
        // already running or the access check fails.
        try {
            final Object original = field(controller, "channel");
            if(original == null) return false;
            final String[] saved = MovieSearchApi.saved(String.valueOf(field(original, "episodes_url")));
            if(saved == null) return false;
            final Activity activity = (Activity)field(controller, "activity");
            VsCloud.init(activity); ExtraCloud.init(activity);
            // A controller that already has a resolve running returns true without starting
            // another.
            if(loading.containsKey(controller)) return true;
            if(!valid(activity)) return true;
            final MovieSearchApi.Cancel token = new MovieSearchApi.Cancel();
            // The token is stored before the dialog and thread start, so a second call during the
            // resolve stops at the check above.
            loading.put(controller, token);
            final Handler handler = new Handler(Looper.getMainLooper());
            final ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage("Đang lấy nguồn phim mới nhất…");
            dialog.setCancelable(true);
            // Cancelling the progress dialog cancels the token, frees the controller's slot and
            // passes the original channel to SeriesPicker.cancel.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface value) {
                    token.cancel(); loading.remove(controller);
                    SeriesPicker.cancel(activity, controller, original);
                }
            });
            dialog.show();
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        // The row is rebuilt from the descriptor: saved[0] is the source key,
                        // saved[1] the id and saved[2] the language code, with the name passed
                        // through EpisodeLabels.movie and the logo used as poster.
                        MovieSearchApi.Row row = new MovieSearchApi.Row(saved[0],
                                saved[1], EpisodeLabels.movie(String.valueOf(field(original, "name"))),
                                String.valueOf(field(original, "logo")),
                                MovieSearchApi.language(Integer.parseInt(saved[2])),
                                "", new JSONObject());
                        // Picks the resolver by source key: hihi, np and cobe go to ExtraCloud, vs
                        // to VsCloud, kk to prepareKK, and any other key to prepareMam, the only
                        // path that reports progress text into the dialog. A language part that is
                        // not a number throws NumberFormatException, which reaches the failure
                        // handler below.
                        final MovieSearchApi.Prepared prepared = saved[0].equals("hihi")||saved[0].equals("np")||saved[0].equals("cobe") ? ExtraCloud.prepare(row, Integer.parseInt(saved[2]), token) : saved[0].equals("vs") ? VsCloud.prepare(row,
                                Integer.parseInt(saved[2]), token) : saved[0].equals("kk") ?
                                MovieSearchApi.prepareKK(row, Integer.parseInt(saved[2]),
                                        token, MovieSearchApi.HTTP) :
                                MovieSearchApi.prepareMam(row, Integer.parseInt(saved[2]),
                                        token, MovieSearchApi.HTTP,
                                        new MovieSearchApi.Progress() {
                                            @Override public void update(final String text) {
                                                handler.post(new Runnable() {
                                                    @Override public void run() {
                                                        if(!token.cancelled && dialog.isShowing())
                                                            dialog.setMessage(text);
                                                    }
                                                });
                                            }
                                        });
                        handler.post(new Runnable() {
                            @Override public void run() {
                                // This resolve's entry is cleared before the cancel and finishing
                                // checks, so a later open on the same controller can start again.
                                if(loading.get(controller) == token) loading.remove(controller);
                                if(token.cancelled || activity.isFinishing()) return;
                                dialog.dismiss();
                                try {
                                    // The result is applied only if access still passes and the
                                    // controller still holds the same original channel; if the
                                    // channel was changed meanwhile, the prepared data is dropped.
                                    if(!valid(activity) || field(controller, "channel") != original) return;
                                    // The new channel takes the prepared title, poster, episode
                                    // chain and first stream, and keeps the original's group.
                                    Object channel = channel(activity, prepared.title,
                                            prepared.poster, prepared.episodes,
                                            prepared.first, String.valueOf(field(original, "group")));
                                    MovieSingles.align(original, channel);
                                    MovieLibrary.episode(original, channel, "");
                                    // The channel is swapped in only after align and episode have
                                    // run on it, and playChannel is invoked last.
                                    controller.getClass().getField("channel")
                                            .set(controller, channel);
                                    controller.getClass().getMethod("playChannel").invoke(controller);
                                } catch(Exception e) {
                                    Toast.makeText(activity, "Không mở được nguồn phim", Toast.LENGTH_SHORT).show();
                                    // After a failure the controller's current channel, which may
                                    // already be the new one, goes to SeriesPicker.cancel.
                                    try {SeriesPicker.cancel(activity, controller, field(controller, "channel"));}
                                    catch(Exception ignored) {}
                                }
                            }
                        });
                    } catch(final Exception e) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                // The failure path frees the slot the same way, and shows the
                                // exception's message only when not cancelled and the activity is
                                // not finishing.
                                if(loading.get(controller) == token) loading.remove(controller);
                                if(token.cancelled || activity.isFinishing()) return;
                                dialog.dismiss();
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                                SeriesPicker.cancel(activity, controller, original);
                            }
                        });
                    }
                }
            }, "movie-online-resolver").start();
            // True here means the resolve finishes asynchronously on the movie-online-resolver
            // thread.
            return true;
        } catch(Exception e) {
            // A reflection failure before the thread starts is logged and returns false, the same
            // answer as for a channel that is not a saved result.
            Log.w("MovieSearch","Cannot resolve saved movie",e);
            return false;
        }
    }

}
