/*
 * Drives episode selection for a series entry. open checks the entry's episode-list link and
 * starts a background load, show presents the sorted list, play swaps in a single-episode entry
 * and starts playback, and step moves to a neighbouring episode on the same server. Player objects
 * are reached only by reflection on public fields such as channel and activity. loading blocks a
 * second load for a movie while one runs, and sessions remembers the last played list for step.
 */
package app.calveza.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.calveza.access.BackendFailover;
import app.calveza.modern.YoutubeSearch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SeriesPicker {
    /**
     * Keyed weakly by movie. The value is {source, labels, urls, index, playable}, and step trusts
     * it only while the movie's channel is still that playable.
     */
    private static final WeakHashMap<Object,Object[]>sessions=new WeakHashMap<>();
    /**
     * Set by open before the worker starts and removed by EpisodeLoadDelivery when the result
     * arrives.
     */
    static final WeakHashMap<Object,Boolean>loading=new WeakHashMap<>();

    /**
     * Copies the first episodes-url attribute value into the movie's episodes_url field. With no
     * match, or if the field is missing, the movie is left unchanged.
     */
    public static void parse(Object movie,String body){
        Matcher match=Pattern.compile("episodes-url=\"([^\"]+)\"").matcher(body);
        if(!match.find())return;try{Field url=movie.getClass().getField("episodes_url");url.set(movie,match.group(1));}catch(Exception ignored){}}

    /**
     * Returns true when some handler took over, including when a load is already running or a link
     * was rejected with a toast. false means there was no entry, no link, or a reflection failure.
     */
    public static boolean open(final Object movie){
        if(YoutubePlayerActivity.open(movie))return true;
        if(YoutubeSearch.open(movie))return true;
        if(MovieSearchUi.openSaved(movie))return true;
        try{final Object source=movie.getClass().getField("channel").get(movie);if(source==null)return false;String raw=(String)source.getClass().getField("episodes_url").get(source);if(raw==null||raw.isEmpty())return false;
            final Activity activity=(Activity)movie.getClass().getField("activity").get(movie);
            if(loading.containsKey(movie))return true;
            // Inline lists come as base64 JSON; remote lists must be a phimapi.com movie page
            final boolean inline=raw.startsWith("data:application/json;base64,");
            final URI check=inline?null:new URI(raw);
            // Remote links need https, the fixed host, exactly one /phim/ slug segment and no user
            // info. Anything else is rejected before any network request.
            if(!inline&&(!"https".equals(check.getScheme())||!"phimapi.com".equals(check.getHost())||!check.getPath().matches("/phim/[a-zA-Z0-9_-]+")||check.getUserInfo()!=null)){
                Toast.makeText(activity,"Link danh sách tập không hợp lệ",Toast.LENGTH_SHORT).show();return true;}
            loading.put(movie,true);
            final ProgressDialog progress=new ProgressDialog(activity);
            progress.setMessage("Đang tải danh sách tập…");
            // Cancelling leaves through cancel. The worker still finishes, and EpisodeLoadDelivery
            // then finds the dialog closed and drops the result.
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog){cancel(activity,movie,source);}});
            progress.show();
            new Thread(new EpisodeLoadTask(raw,source,activity,movie,progress)).start();return true;
            }catch(Exception ignored){return false;}}

    public static void show(final Activity activity,final Object movie,final Object source,final ArrayList<String>labels,final ArrayList<String>urls){
        // The sort is in place, so the lists passed to play and stored in sessions share this
        // order. A direct single ends here without a dialog, and an auto single plays index 0 at
        // once.
        try{MovieSingles.remember(movie,source);EpisodeOrder.sort(labels,urls);
            if(MovieSingles.directSingle(movie,source,labels,urls))return;
            if(MovieSingles.autoSingle(source,labels,urls)){play(activity,movie,source,labels,urls,0);return;}
            new AlertDialog.Builder(activity).setTitle(EpisodeLabels.movie((String)source.getClass().getField("name").get(source))+" · Chọn tập")
                .setSingleChoiceItems(EpisodeLabels.list(labels),MovieLibrary.selected(source,labels),new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int index){dialog.dismiss();play(activity,movie,source,labels,urls,index);}})
                .setNegativeButton("Quay lại",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){cancel(activity,movie,source);}})
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog){cancel(activity,movie,source);}}).show();
            }catch(Exception ignored){}}

    public static void cancel(Activity activity,Object movie,Object source){
        // Each check bails out once the user has moved on: the activity is finishing, channel holds
        // another entry, or the fragment shows a different movie.
        if(activity.isFinishing())return;try{if(movie.getClass().getField("channel").get(movie)!=source)return;
            // The fragment manager and fragment are found by reflection, so a missing method or
            // field lands in the catch and only logs a warning.
            Object manager=activity.getClass().getMethod("getSupportFragmentManager").invoke(activity);
            Object playerFragment=manager.getClass().getMethod("findFragmentByTag",String.class).invoke(manager,"PlayerFragment");
            if(playerFragment==null||playerFragment.getClass().getField("mainPanel").get(playerFragment)!=movie)return;
            Object rootView=playerFragment.getClass().getField("containerLayout").get(playerFragment);
            if(rootView instanceof View)((View)rootView).setVisibility(View.GONE);
            Object playerView=movie.getClass().getField("playerView").get(movie);
            playerView.getClass().getMethod("setUseController",boolean.class).invoke(playerView,false);
            // The player container and controls are hidden first, then going back performs the
            // actual exit.
            activity.onBackPressed();
            }catch(Exception e){Log.w("SeriesPicker","Cannot leave cancelled episode picker",e);}}

    public static void play(Activity activity,Object movie,Object source,ArrayList<String>labels,ArrayList<String>urls,int index){
        // Playback stops silently when the app's Access.valid returns false. The class is looked
        // up under the activity's package name.
        try{Class<?> access=Class.forName(activity.getPackageName()+".access.Access");
            if(!(Boolean)access.getMethod("valid").invoke(null))return;Object playable=source.getClass().getConstructor().newInstance();String[] fields={"name","group","logo","type"};
            // Copy the movie's display fields onto a fresh single-episode entry
            for(String field:fields){Field target=source.getClass().getField(field);target.set(playable,source.getClass().getField(field).get(source));}
            playable.getClass().getField("name").set(playable,EpisodeLabels.movie((String)source.getClass().getField("name").get(source))+" · "+EpisodeLabels.label(labels,index));
            Class<?> streamType=Class.forName(activity.getPackageName()+".model.StreamLink");ArrayList<Object>streamLinks=new ArrayList<>();
            // The new entry gets exactly one stream link, the chosen episode's URL.
            streamLinks.add(streamType.getConstructor(String.class).newInstance(urls.get(index)));
            playable.getClass().getField("urls").set(playable,streamLinks);
            MovieLibrary.episode(source,playable,EpisodeLabels.label(labels,index));if(urls.size()==1)MovieSingles.prepare(source,playable);
            // channel is replaced before the session is stored and before playChannel is invoked. step later
            // compares channel against session[4].
            movie.getClass().getField("channel").set(movie,playable);sessions.put(movie,new Object[]{source,labels,urls,index,playable});
        movie.getClass().getMethod("playChannel").invoke(movie);
            }catch(Exception e){Toast.makeText(activity,"Không mở được tập đã chọn",Toast.LENGTH_LONG).show();}}

    public static boolean step(Object movie,int direction){
        // Returns false when this movie has no session or when channel is no longer the playable the
        // session stored.
        try{Object[] session=sessions.get(movie);if(session==null||movie.getClass().getField("channel").get(movie)!=session[4])return false;
            Activity activity=(Activity)movie.getClass().getField("activity").get(movie);
            @SuppressWarnings("unchecked")ArrayList<String>labels=(ArrayList<String>)session[1];@SuppressWarnings("unchecked")ArrayList<String>urls=(ArrayList<String>)session[2];
            int next=(Integer)session[3]+direction;
            // Only step within the same server (label suffix after the last " · ")
            if(next>=0&&next<urls.size()&&labels.get((Integer)session[3]).substring(labels.get((Integer)session[3]).lastIndexOf(" · ")).equals(labels.get(next).substring(labels.get(next).lastIndexOf(" · ")))){play(activity,movie,session[0],labels,urls,next);return true;}
            // A one-episode session returns false, while longer lists show a toast and report the
            // step as handled.
            if(urls.size()==1)return false;
            Toast.makeText(activity,"Đã ở đầu/cuối danh sách tập của server này",Toast.LENGTH_SHORT).show();return true;
            }catch(Exception ignored){return false;}}

    /**
     * Accepts only https URIs with a host, no user info and a path ending in .m3u8. A malformed
     * string makes the URI constructor throw, which yields false.
     */
    public static boolean valid(String text){try{URI uri=new URI(text);return"https".equals(uri.getScheme())&&uri.getHost()!=null&&uri.getUserInfo()==null&&uri.getPath().endsWith(".m3u8");}catch(Exception ignored){return false;}}

    /**
     * Refuses redirects and non-200 responses. It throws once the body would pass 4,000,000 bytes,
     * and disconnects in finally even on error.
     */
    public static String fetch(String url)throws Exception{HttpURLConnection connection=(HttpURLConnection)BackendFailover.open(new URL(url));
        connection.setConnectTimeout(12000);connection.setReadTimeout(18000);connection.setInstanceFollowRedirects(false);connection.setRequestProperty("User-Agent","Mozilla/5.0");
        try{if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException("HTTP "+connection.getResponseCode());
            InputStream input=connection.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream();byte[] buffer=new byte[8192];int size;
            while((size=input.read(buffer))!=-1){if(output.size()+size>4_000_000)throw new IOException("Too large");output.write(buffer,0,size);}input.close();return new String(output.toByteArray(),"UTF-8");
            }finally{connection.disconnect();}}
}
