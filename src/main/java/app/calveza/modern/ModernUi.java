/*
 * Adds a loading row (a horizontal progress bar with a percent label beside it) into the first
 * vertical LinearLayout of an activity's content. It then drives that row through stage, complete,
 * loading and a self-reposting ticker. It also paints a cached wallpaper bitmap behind the
 * activity's root view, and runs an update check on a worker thread. gate must run first for an
 * activity: it records that activity for checkpoint and registers its bar and label in weak maps
 * keyed by activity, and the other progress methods read those maps and do nothing when there is
 * no entry.
 */
package app.calveza.modern;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.calveza.access.GateActivity;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ModernUi {
    /**
     * Set by gate and weak, so checkpoint does nothing once that activity has been collected.
     */
    private static WeakReference<Activity> current = new WeakReference<Activity>(null);
    /**
     * Weak keys let entries vanish with their activity; an entry here also marks gate as already
     * done for that activity.
     */
    private static final WeakHashMap<Activity,ProgressBar> bars=new WeakHashMap<Activity,ProgressBar>();
    private static final WeakHashMap<Activity,TextView> labels=new WeakHashMap<Activity,TextView>();
    /**
     * Decoded once and reused while any view's background still holds the bitmap strongly.
     */
    public static WeakReference<Bitmap> wallpaper=new WeakReference<Bitmap>(null);
    /**
     * Forwards to stage on the activity most recently passed to gate.
     */
    public static void checkpoint(int p){ Activity a=current.get(); if(a!=null) stage(a,p); }

    /**
     * Reports no intrinsic size and zero minimum size, so the bitmap never makes a WRAP_CONTENT
     * view grow to the image size; FILL gravity stretches it over whatever bounds the view gets.
     */
    public static final class LayoutNeutralBitmap extends BitmapDrawable {
        public LayoutNeutralBitmap(Resources resources,Bitmap bitmap){ super(resources,bitmap); setGravity(Gravity.FILL); }
        @Override public int getIntrinsicWidth(){ return -1; }
        @Override public int getIntrinsicHeight(){ return -1; }
        @Override public int getMinimumWidth(){ return 0; }
        @Override public int getMinimumHeight(){ return 0; }
    }

    /**
     * Acts only on a view whose parent is the android.R.id.content frame, that is, the activity's
     * root content view.
     */
    public static void backgroundView(View root){
        try {
            if(!(root.getParent() instanceof View) || ((View)root.getParent()).getId()!=android.R.id.content) return;
            android.content.Context context=root.getContext();
            // getIdentifier returns 0 when the package has no drawable of that name, and the view
            // is then left untouched.
            int id=context.getResources().getIdentifier("calveza_mancity_bg","drawable",context.getPackageName());
            if(id==0) return;
            int left=root.getPaddingLeft(),top=root.getPaddingTop(),right=root.getPaddingRight(),bottom=root.getPaddingBottom();
            Bitmap image=wallpaper.get();
            // Decodes only after the weak cache has been cleared; decodeResource may yield null,
            // which is checked next.
            if(image==null){ image=BitmapFactory.decodeResource(context.getResources(),id); wallpaper=new WeakReference<Bitmap>(image); }
            if(image==null) return;
            root.setBackground(new LayoutNeutralBitmap(context.getResources(),image));
            root.setPadding(left,top,right,bottom);
        } catch(Exception ignored){}
    }

    /**
     * Uses the first child of the content frame, which is the view that setContentView installed.
     */
    public static void background(Activity a){
        try {
            ViewGroup content=a.findViewById(android.R.id.content);
            if(content==null || content.getChildCount()<=0) return;
            backgroundView(content.getChildAt(0));
        } catch(Exception ignored){}
    }

    public static void gate(Activity a){
        try {
            current=new WeakReference<Activity>(a);
            // The containsKey guard makes repeated calls for the same activity a no-op, apart from
            // updating current.
            LinearLayout root=findColumn(a.findViewById(android.R.id.content)); if(root==null || bars.containsKey(a)) return;
            ProgressBar progress=new ProgressBar(a,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
            GradientDrawable track=new GradientDrawable();
            track.setColor(0xFF16263B); track.setCornerRadius(20);
            GradientDrawable fill=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFF098DFF,0xFF39E3F4}); fill.setCornerRadius(20);
            Drawable scale=new ClipDrawable(fill,Gravity.LEFT,ClipDrawable.HORIZONTAL);
            LayerDrawable progressStyle=new LayerDrawable(new Drawable[]{track,scale});
            // These ids let ProgressBar find the track and the clip layer; the ClipDrawable
            // reveals the gradient from the left in proportion to progress/max.
            progressStyle.setId(0,android.R.id.background); progressStyle.setId(1,android.R.id.progress);
            progress.setProgressDrawable(progressStyle);
            TextView label=new TextView(a); label.setTextColor(0xFFD8EDFF); label.setTextSize(16); label.setGravity(Gravity.CENTER);
            // The bar goes at index 2, or at the end of a shorter column; for example, a column
            // with one child puts it at index 1.
            int i=Math.min(2,root.getChildCount());
            // This is 8dp rounded; at density 2.75, 22.5 becomes 22 px.
            int barHeight=(int)(a.getResources().getDisplayMetrics().density*8+.5f);
            DisplayMetrics dm=a.getResources().getDisplayMetrics();
            // The bar is 60% of screen width, capped at 640dp; for 1080 px at density 3, min(648,
            // 1920) gives 648 px.
            int barWidth=Math.min((int)(dm.widthPixels*.60f),(int)(dm.density*640f));
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(barWidth,barHeight); p.gravity=Gravity.CENTER; p.topMargin=(int)(36*a.getResources().getDisplayMetrics().density);
            root.addView(progress,i,p);
            int j=Math.min(3,root.getChildCount());
            label.setVisibility(View.GONE);
            // j is computed after the bar was inserted; the label stays hidden until
            // arrangeLoadingRow shows it.
            root.addView(label,j);
            arrangeLoadingRow(root,progress,label);
            // Registration happens only after the views are inserted, so an exception earlier
            // leaves no entry and a later gate call can try again; stage(a,10) then replaces the
            // row's initial "1%" text.
            bars.put(a,progress); labels.put(a,label); stage(a,10); background(a);
        } catch(Exception ignored){}
    }

    /**
     * Depth-first, pre-order search that returns the first vertical LinearLayout, which may be v
     * itself, or null when there is none.
     */
    private static LinearLayout findColumn(View v){
        if(v instanceof LinearLayout && ((LinearLayout)v).getOrientation()==LinearLayout.VERTICAL) return (LinearLayout)v;
        if(v instanceof ViewGroup){ for(int i=0;i<((ViewGroup)v).getChildCount();i++){ LinearLayout x=findColumn(((ViewGroup)v).getChildAt(i)); if(x!=null)return x; } }
        return null;
    }

    /**
     * Non-Activity contexts are ignored; the update is posted to the UI thread, so this can be
     * called from worker threads.
     */
    public static void stage(Context c,final int p){
        if(!(c instanceof Activity)) return; final Activity a=(Activity)c;
        a.runOnUiThread(new Runnable(){ public void run(){
            // GateActivity screens never receive stage updates.
            if(a instanceof GateActivity) return;
            ProgressBar b=bars.get(a); final TextView l=labels.get(a); if(b==null||l==null) return;
            b.setProgress(p);
            // 100 gives the completion text, 80–99 the confirming text, 50–79 the connected text,
            // and anything lower (including gate's 10) the connecting text; for example, 65 shows
            // "65% · " followed by the connected text.
            String s=p==100?"Kiểm tra hoàn tất":p>=80?"Đang xác nhận phản hồi":p>=50?"Đã kết nối máy chủ":"Đang kết nối máy chủ";
            l.setText(p+"% · "+s);
        }});
    }


    /**
     * Shows a non-cancellable dialog, calls Access.request on a new thread, then dismisses the
     * dialog and reports the result on the UI thread.
     */
    public static void checkUpdate(final Activity activity){
        final ProgressDialog dialog=new ProgressDialog(activity);
        dialog.setMessage("Đang kiểm tra cập nhật…");
        dialog.setCancelable(false);
        dialog.show();
        new Thread(new Runnable(){
            @Override public void run(){
                JSONObject result;
                String message;
                // Any exception from the lookup, the call or the cast becomes the retry toast,
                // with result left null.
                try { result=requestAccess(activity); message=null; }
                catch(Exception ignored){ result=null; message="Không thể kiểm tra cập nhật. Vui lòng thử lại."; }
                final JSONObject data=result;
                final String error=message;
                activity.runOnUiThread(new Runnable(){
                    @Override public void run(){
                        // The dialog is dismissed even when the activity is finishing, before any
                        // toast or navigation.
                        if(activity.isFinishing()){ dialog.dismiss(); return; }
                        dialog.dismiss();
                        if(error!=null){ Toast.makeText(activity,error,Toast.LENGTH_LONG).show(); return; }
                        // The response must contain both "ok" and "updateRequired"; a true
                        // updateRequired opens the gate screen. Otherwise the toast shows
                        // UpdateMessage text when ok or activationRequired is true, and a generic
                        // retry text when neither is.
                        if(data!=null && data.has("ok") && data.has("updateRequired")){
                            if(data.optBoolean("updateRequired")) activity.startActivity(new Intent(activity,findGate()));
                            else Toast.makeText(activity,data.optBoolean("ok")||data.optBoolean("activationRequired")?UpdateMessage.current(activity,data):"Chưa thể xác nhận cập nhật. Vui lòng thử lại.",Toast.LENGTH_LONG).show();
                        } else Toast.makeText(activity,"Phản hồi máy chủ không hợp lệ. Vui lòng thử lại.",Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }
    /**
     * Reflective call to a static request(Context, String) with a null String; the returned object
     * is cast to JSONObject.
     */
    private static JSONObject requestAccess(Activity activity) throws Exception {
        Class<?> c=Class.forName("app.calveza.access.Access");
        return (JSONObject)c.getMethod("request",Context.class,String.class).invoke(null,activity,null);
    }
    /**
     * A missing class is rethrown as IllegalStateException.
     */
    static Class<?> findGate(){ try { return Class.forName("app.calveza.access.GateActivity"); } catch(Exception e){ throw new IllegalStateException(e); } }

    /**
     * Moves the bar and label from the column into a horizontal row at the bar's former index,
     * keeping the bar's size; the bar's top margin moves to the row.
     */
    private static void arrangeLoadingRow(LinearLayout root,ProgressBar bar,TextView label){
        int index=root.indexOfChild(bar);
        LinearLayout.LayoutParams oldParams=(LinearLayout.LayoutParams)bar.getLayoutParams();
        int barWidth=oldParams.width,barHeight=oldParams.height,barMargin=oldParams.topMargin;
        // Both views are detached first because a view can have only one parent.
        root.removeView(bar); root.removeView(label);
        LinearLayout row=new LinearLayout(root.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams barParams=new LinearLayout.LayoutParams(barWidth,barHeight);
        // This is 18 raw pixels, not dp.
        barParams.rightMargin=18;
        row.addView(bar,barParams);
        label.setVisibility(View.VISIBLE);
        label.setText("1%");
        row.addView(label,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.gravity=Gravity.CENTER_HORIZONTAL;
        rowParams.topMargin=barMargin;
        root.addView(row,index,rowParams);
    }
    /**
     * Clearing the tag stops any PercentTicker, since the ticker checks tag identity; the label
     * shows only "100%", without a stage message.
     */
    public static void complete(Activity a){
        ProgressBar b=bars.get(a); TextView l=labels.get(a);
        if(b!=null){ b.setTag(null); b.setProgress(100); if(l!=null) l.setText("100%"); }
    }
    /**
     * Showing stores a new ticker as the tag, which orphans any earlier ticker, then runs it at
     * once on the calling thread; hiding clears the tag so the current ticker stops.
     */
    public static void loading(Activity a,boolean v){ ProgressBar b=bars.get(a); TextView l=labels.get(a); if(b==null||l==null)return; if(v){b.setVisibility(View.VISIBLE); l.setVisibility(View.VISIBLE); PercentTicker ticker=new PercentTicker(b,l); b.setTag(ticker); ticker.run();}else{b.setTag(null);b.setVisibility(View.GONE);l.setVisibility(View.GONE);} }
    /**
     * Counts from 1 to 99, one step every 30 ms on the main looper (about 3 s), and stops early
     * once the bar's tag no longer refers to it; only complete or stage reach 100.
     */
    public static final class PercentTicker implements Runnable {
        private final ProgressBar bar; private final TextView label; private final Handler handler; private int percent;
        public PercentTicker(ProgressBar b,TextView l){ bar=b; label=l; handler=new Handler(Looper.getMainLooper()); percent=0; }
        /**
         * For example, the first run moves 0 to 1; the 99th run reaches 99 and posts nothing more.
         */
        @Override public void run(){ if(bar.getTag()!=this)return; percent=Math.min(percent+1,99); bar.setProgress(percent); label.setText(percent+"%"); if(percent<99)handler.postDelayed(this,30L); }
    }
}
