/*
 * Plays one highlight video in a full-screen WebView, opened through open() from a host detail
 * object, and lets the user step through a queue of related highlight pages. The https,
 * backend-host and exact-path rule for highlight pages is checked in open(), again in onCreate,
 * and by the WebViewClient for every navigation. onCreate builds the button row, WebView and seek
 * badge, loads the page, and fetches the queue on a background thread unless YoutubeSearch.queue
 * returns true; the fetched list is built in a local copy and handed back on the UI thread. Key
 * presses drive step() and seek(), and the Handler controls times the hiding of the menu, the seek
 * badge and the small-screen back button.
 */
package app.calveza.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calveza.access.BackendFailover;
import app.calveza.modern.YoutubeSearch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public final class YoutubePlayerActivity extends Activity {
    /**
     * Holds the vertical layout plus the overlays (seek badge, full-screen custom view,
     * small-screen back button), which is why overlays call bringToFront.
     */
    private FrameLayout root;
    /**
     * Set to null after destroy() in onDestroy, so delayed runnables and callbacks check it before
     * use.
     */
    WebView web;
    /**
     * step() replaces both; page's query also carries the id, device, credential, exp, sig and
     * source parameters loadQueue forwards, and its event parameter locates the current queue
     * entry.
     */
    private String video, page;
    /**
     * Non-null together with fullCallback only while the page's custom full-screen view is shown.
     */
    private View full;
    private CustomViewCallback fullCallback;
    private LinearLayout menu;

    private Button backButton, previous, next, mobileBack;
    /**
     * Highlight page URLs in fetch order with duplicates dropped; current is -1 when the queue is
     * empty or the open page's event was not found, which disables both step buttons.
     */
    private final ArrayList<String> queue = new ArrayList<String>();
    private int current = -1;
    private final Handler controls = new Handler();
    /**
     * onResume schedules the menu hide timer only while menuVisible is true; hideMenu sets it
     * false.
     */
    private boolean menuVisible = true, suppressCenterUp = false;
    private TextView seekBadge;
    /**
     * seekTotal sums seek presses made within 1.5 s of each other, seekAt is the uptime of the
     * last press, and okUntil is the uptime deadline checked by passThrough.
     */
    private int seekTotal = 0; private long seekAt = 0, okUntil = 0;
    /**
     * Null checks let these run safely even if the view was never created.
     */
    private final Runnable hideSeek = new Runnable() {public void run(){if(seekBadge!=null)seekBadge.setVisibility(View.GONE);}};
    private final Runnable hideMobileBack = new Runnable() {public void run(){if(mobileBack!=null)mobileBack.setVisibility(View.GONE);}};

    // Reads the channel and activity from the host object by reflection and opens the player for highlight pages.
    public static boolean open(final Object detail) {
        // Fields are read by name, detail.channel.episodes_url and detail.activity; a missing
        // field or wrong type lands in the catch and returns false so the host handles the item
        // itself.
        try {Object channel=detail.getClass().getField("channel").get(detail); if(channel==null)return false; Object u=channel.getClass().getField("episodes_url").get(channel); if(u==null)return false; Uri uri=Uri.parse((String)u);
            if(!"https".equals(uri.getScheme())||!BackendFailover.isBackendHost(uri.getHost())||!"/getlink/highlight-youtube.html".equals(uri.getPath()))return false;
            // An id not made of exactly 11 characters from A-Z, a-z, 0-9, _ and - returns true
            // without opening anything, so the host still treats the item as handled; for example
            // "abc" fails on length.
            final Activity activity=(Activity)detail.getClass().getField("activity").get(detail); String video=uri.getQueryParameter("yt"); if(video==null||!video.matches("[A-Za-z0-9_-]{11}"))return true;
            activity.startActivity(new Intent(activity,YoutubePlayerActivity.class).putExtra("page",(String)u).putExtra("video",video));
            // Posted so SeriesPicker.cancel runs after the current message finishes; reflection
            // failures are ignored.
            new Handler().post(new Runnable(){public void run(){try{Class.forName("app.calveza.player.SeriesPicker").getMethod("cancel",Activity.class,Object.class,Object.class).invoke(null,activity,detail,channel);}catch(Exception ignored){}}});
            return true;
        } catch(Exception unavailable){return false;}
    }

    /**
     * Invalid extras finish before any view exists, so root and web stay null and onDestroy's null
     * check skips the WebView teardown.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved);getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);video=getIntent().getStringExtra("video");page=getIntent().getStringExtra("page");if(video==null||!video.matches("[A-Za-z0-9_-]{11}")||page==null){finish();return;}Uri uri=Uri.parse(page);if(!"https".equals(uri.getScheme())||!BackendFailover.isBackendHost(uri.getHost())||!"/getlink/highlight-youtube.html".equals(uri.getPath())){finish();return;}
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS|WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Immersive sticky flags hide the status and navigation bars; the same set is
            // reapplied when a custom full-screen view appears.
            getWindow().setFormat(android.graphics.PixelFormat.OPAQUE);getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            root=new FrameLayout(this);root.setBackgroundColor(Color.BLACK);
            LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);layout.setBackgroundColor(Color.BLACK);
            // Previous and next stay disabled until buttons() runs with a loaded queue.
            LinearLayout links=menu=new LinearLayout(this);backButton=new Button(this);backButton.setText("Quay lại");backButton.setOnClickListener(v->finish());links.addView(backButton);previous=new Button(this);previous.setText("Video trước");previous.setEnabled(false);previous.setOnClickListener(v->step(-1));links.addView(previous);next=new Button(this);next.setText("Video sau");next.setEnabled(false);next.setOnClickListener(v->step(1));links.addView(next);layout.addView(links);
            (web=new WebView(this)).setVerticalScrollBarEnabled(false);web.setHorizontalScrollBarEnabled(false);web.setOverScrollMode(View.OVER_SCROLL_NEVER);web.setBackgroundColor(Color.BLACK);
            // The two setters are called by reflection so platform levels lacking them skip
            // silently; autoplay without a user gesture depends on the first.
            WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);try{WebSettings.class.getMethod("setMediaPlaybackRequiresUserGesture",boolean.class).invoke(s,false);}catch(Exception ignored){}s.setAllowFileAccess(false);s.setAllowContentAccess(false);try{WebSettings.class.getMethod("setMixedContentMode",int.class).invoke(s,WebSettings.MIXED_CONTENT_NEVER_ALLOW);}catch(Exception ignored){}
            web.setWebViewClient(new WebViewClient() {
                private long lastRetry;
                @Override public boolean shouldOverrideUrlLoading(WebView view,String url){Uri uri=Uri.parse(url);if("https".equals(uri.getScheme())&&BackendFailover.isBackendHost(uri.getHost())&&"/getlink/highlight-youtube.html".equals(uri.getPath()))return false;if("https".equals(uri.getScheme())&&"www.youtube.com".equals(uri.getHost())&&uri.getPath()!=null&&uri.getPath().startsWith("/embed/"))return false;external();return true;}
                // Retries once per 15 seconds, otherwise tells the user to check the network.
                private void fail(final WebView view) {
                    // Ignored once the activity is finishing, so no toast or reload is queued
                    // during teardown.
                    if (isFinishing()) return;
                    long now = android.os.SystemClock.elapsedRealtime();
                    // Example: an error at 0 s shows the short toast and reloads at 2 s; if that
                    // reload fails at 3 s, 3000 is not over 15000, so only the long toast appears;
                    // an error at 20 s reloads again.
                    if (now - lastRetry > 15_000) {
                        lastRetry = now;
                        Toast.makeText(YoutubePlayerActivity.this, "Mất kết nối, đang tải lại…", Toast.LENGTH_SHORT).show();
                        // Rechecks web because onDestroy may have nulled it during the 2 s delay.
                        view.postDelayed(new Runnable(){public void run(){if(!isFinishing()&&web!=null)web.reload();}}, 2000);
                    } else {
                        Toast.makeText(YoutubePlayerActivity.this, "Không tải được video. Hãy kiểm tra mạng rồi thử lại.", Toast.LENGTH_LONG).show();
                    }
                }
                // Older overload, reported for page load failures.
                @Override public void onReceivedError(WebView view,int code,String desc,String url){fail(view);}
                // Newer overload: only main-frame failures retry, so a failed image or script does
                // not reload the page.
                public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(request!=null&&request.isForMainFrame())fail(view);}
                // Returning true tells WebView the app handled the renderer loss, and the activity
                // finishes rather than reuse the dead view.
                public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){if(!isFinishing()){Toast.makeText(YoutubePlayerActivity.this,"Trình phát gặp sự cố nên sẽ đóng. Hãy mở lại video.",Toast.LENGTH_LONG).show();finish();}return true;}
            });
            // A console line equal to the marker from a highlight-page source hides the menu; a
            // second full-screen request while one is shown is refused at once via its callback,
            // and web turns INVISIBLE, keeping its layout, while the custom view covers root.
            web.setWebChromeClient(new WebChromeClient(){public boolean onConsoleMessage(ConsoleMessage message){if("CALVEZA_YT_PLAYING".equals(message.message())&&message.sourceId()!=null&&BackendFailover.isHighlightPage(message.sourceId())){hideMenu();return true;}return super.onConsoleMessage(message);}public void onHideCustomView(){hideFull();}public void onShowCustomView(View customView,CustomViewCallback callback){if(full!=null){callback.onCustomViewHidden();return;}full=customView;fullCallback=callback;if(mobileBack!=null)mobileBack.setVisibility(View.GONE);controls.removeCallbacks(hideMobileBack);web.setVisibility(View.INVISIBLE);customView.setBackgroundColor(Color.BLACK);root.addView(customView,new FrameLayout.LayoutParams(-1,-1));customView.setKeepScreenOn(true);customView.requestFocus();getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);Log.i("CalvezaYoutube","Fullscreen entered "+customView.getClass().getName());}});
            // Height 0 with weight 1 makes the WebView fill whatever the button row leaves.
            layout.addView(web,new LinearLayout.LayoutParams(-1,0,1));root.addView(layout,new FrameLayout.LayoutParams(-1,-1));
            // The menu starts hidden; the queue is fetched here only when YoutubeSearch.queue
            // returns false.
            seekBadge=new TextView(this);seekBadge.setTextColor(Color.WHITE);seekBadge.setTextSize(26);seekBadge.setBackgroundColor(0xAA000000);seekBadge.setPadding(24,12,24,12);seekBadge.setVisibility(View.GONE);root.addView(seekBadge,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));setContentView(root);hideMenu();web.loadUrl(BackendFailover.activeWebUrl(page));HighlightLibrary.videoReady(this);if(!YoutubeSearch.queue(this))loadQueue();}
    private void external() {
        Toast.makeText(this, "Dùng video trước/sau hoặc quay lại danh sách", Toast.LENGTH_SHORT).show(); }
    // Fetches the list of highlight pages from the same source so the previous/next buttons can step through it.
    private void loadQueue() { final String start=page; final ArrayList<String> list=new ArrayList<String>(); new Thread(new Runnable(){public void run(){HttpURLConnection c=null;BufferedReader r=null;try{Uri s=Uri.parse(start);Uri.Builder b=new Uri.Builder().scheme("https").authority("api-primary.example").path("/getlink/iptv-download.php");for(String key:new String[]{"id","device","credential","exp","sig"}){String value=s.getQueryParameter(key);if(value==null)throw new IOException();b.appendQueryParameter(key,value);}b.appendQueryParameter("youtube","1");c=(HttpURLConnection)BackendFailover.open(new URL(b.build().toString()));c.setConnectTimeout(10000);c.setReadTimeout(15000);c.setInstanceFollowRedirects(false);if(c.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException();r=new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8"));String l;int total=0;while((l=r.readLine())!=null){total+=l.length();if(total>2000000)throw new IOException();String prefix="https://api-primary.example/getlink/highlight-youtube.html?";if(l.startsWith(prefix)){Uri u=Uri.parse(l);String y=u.getQueryParameter("yt");if(y!=null&&y.matches("[A-Za-z0-9_-]{11}")&&String.valueOf(s.getQueryParameter("source")).equals(String.valueOf(u.getQueryParameter("source")))&&!list.contains(l))list.add(l);}}}catch(Exception ignored){}finally{if(r!=null)try{r.close();}catch(Exception ignored){}if(c!=null)c.disconnect();}runOnUiThread(new Runnable(){public void run(){if(isFinishing())return;queue.clear();queue.addAll(list);current=-1;String event=Uri.parse(page).getQueryParameter("event");for(int i=0;i<queue.size();i++){if(String.valueOf(event).equals(Uri.parse(queue.get(i)).getQueryParameter("event"))){current=i;break;}}buttons();}});}}).start(); }
    /**
     * Example: current 0 of 3 enables only next; current 2 of 3 enables only previous; current -1
     * disables both.
     */
    private void buttons(){previous.setEnabled(current>0);next.setEnabled(current>=0&&current+1<queue.size());}
    /**
     * Out-of-range targets are ignored; full screen is left and the seek sum reset so the new
     * video starts with no badge carried over.
     */
    private void step(int offset){int target=current+offset;if(target<0||target>=queue.size())return;hideFull();current=target;page=queue.get(current);Uri uri=Uri.parse(page);video=uri.getQueryParameter("yt");controls.removeCallbacks(hideSeek);seekTotal=0;seekAt=0;seekBadge.setVisibility(View.GONE);hideMenu();web.stopLoading();web.loadUrl(BackendFailover.activeWebUrl(page));buttons();HighlightLibrary.videoReady(this);}
    /**
     * Cancels the pending hide timer so it cannot fire again later, and returns focus to the page.
     */
    private void hideMenu(){controls.removeCallbacks(hideControls);menuVisible=false;if(menu!=null)menu.setVisibility(View.GONE);if(web!=null)web.requestFocus();}
    private final Runnable hideControls=new Runnable(){public void run(){hideMenu();}};
    /**
     * Example: right twice within 1.5 s shows "+30 giây"; a left press 2 s later resets the sum
     * and shows "-15 giây". Up steps forward and down steps back on the first non-repeat press
     * only; left, right and the media keys seek 15 s per down press; both swallow the matching up
     * events. OK or Enter opens the passThrough window and still reaches the page.
     */
    private void seek(int seconds){if(web==null)return;long now=android.os.SystemClock.uptimeMillis();if(now-seekAt>1500)seekTotal=0;seekAt=now;seekTotal+=seconds;web.loadUrl(BackendFailover.activeWebUrl("javascript:if(window.calvezaSeek){window.calvezaSeek("+seconds+");}void(0);"));seekBadge.setText((seekTotal>=0?"+":"")+seekTotal+" giây");seekBadge.setVisibility(View.VISIBLE);seekBadge.bringToFront();controls.removeCallbacks(hideSeek);controls.postDelayed(hideSeek,1500);}    @Override public boolean dispatchKeyEvent(KeyEvent event){int code=event.getKeyCode();boolean down=event.getAction()==KeyEvent.ACTION_DOWN;if(code>=KeyEvent.KEYCODE_DPAD_UP&&code<=KeyEvent.KEYCODE_DPAD_RIGHT&&passThrough())return super.dispatchKeyEvent(event);if(code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN){if(down&&event.getRepeatCount()==0)step(code==KeyEvent.KEYCODE_DPAD_UP?1:-1);return true;}if(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT||code==KeyEvent.KEYCODE_MEDIA_REWIND||code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD){if(down)seek(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_MEDIA_REWIND?-15:15);return true;}if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER||code==KeyEvent.KEYCODE_NUMPAD_ENTER)okUntil=SystemClock.uptimeMillis()+6000;return super.dispatchKeyEvent(event);}
    /**
     * Fields are cleared before removing the view and calling back, so a reentrant
     * onHideCustomView sees full null and returns.
     */
    private void hideFull(){if(full==null)return;View v=full;CustomViewCallback callback=fullCallback;full=null;fullCallback=null;root.removeView(v);if(web!=null){web.setVisibility(View.VISIBLE);web.requestFocus();}if(callback!=null)callback.onCustomViewHidden();Log.i("CalvezaYoutube","Fullscreen exited");}
    /**
     * One back press both leaves full screen and closes the player.
     */
    @Override public void onBackPressed(){hideFull();finish();}
    /**
     * Cancels the menu and seek timers and pauses WebView playback and timers.
     */
    @Override protected void onPause(){controls.removeCallbacks(hideControls);controls.removeCallbacks(hideSeek);if(web!=null)web.onPause();super.onPause();}
    /**
     * Not shown while full screen is active; each touch restarts the 5 s hide timer.
     */
    private void showMobileBack(){if(mobileBack!=null&&full==null){mobileBack.setVisibility(View.VISIBLE);mobileBack.bringToFront();controls.removeCallbacks(hideMobileBack);controls.postDelayed(hideMobileBack,5000);}}
    /**
     * Created at most once, and only when smallestScreenWidthDp is below 600; the touch listener
     * returns false so the WebView still receives every touch.
     */
    private void ensureMobileBack(){if(root==null||mobileBack!=null||getResources().getConfiguration().smallestScreenWidthDp>=600)return;mobileBack=new Button(this);mobileBack.setText("QUAY VỀ");mobileBack.setTextSize(14);mobileBack.setTextColor(Color.WHITE);mobileBack.setBackgroundColor(0xBB202124);mobileBack.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.LEFT);lp.setMargins(16,12,12,0);root.addView(mobileBack,lp);mobileBack.setVisibility(View.GONE);web.setOnTouchListener(new View.OnTouchListener(){public boolean onTouch(View v,MotionEvent e){if(e.getAction()==MotionEvent.ACTION_DOWN)showMobileBack();return false;}});}
    /**
     * Added here rather than in onCreate so it is created once the layout exists; the menu hide
     * timer is scheduled 5 s out only while the menu is flagged visible.
     */
    @Override protected void onResume(){super.onResume();ensureMobileBack();if(web!=null)web.onResume();if(menuVisible){controls.removeCallbacks(hideControls);controls.postDelayed(hideControls,5000);}}
    /**
     * Nulling web after destroy() makes the pending reload, seek and focus code skip the destroyed
     * view.
     */
    @Override protected void onDestroy(){controls.removeCallbacks(hideControls);controls.removeCallbacks(hideSeek);controls.removeCallbacks(hideMobileBack);if(web!=null){web.stopLoading();web.loadUrl(BackendFailover.activeWebUrl("about:blank"));web.destroy();web=null;}super.onDestroy();}
    // After an OK key press the D-pad goes to the page for a while, so page controls can be used.
    private boolean passThrough(){long now=SystemClock.uptimeMillis();if(now<okUntil){okUntil=now+6000;return true;}return false;}
}
