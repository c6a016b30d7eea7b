/*
 * Runs as a dialog-style screen that captures one spoken Vietnamese query with SpeechRecognizer
 * and writes it into the EditText given to begin. begin keeps the target field and an optional
 * callback in static fields, because the activity is started by an intent; onDestroy clears them.
 * onCreate builds the view, asks for RECORD_AUDIO on Android 6+ and then listens. The listener
 * callbacks keep the latest partial text and a 3-second silence timer, and deliver writes the text
 * once, finishes, and posts the callback 500 ms later.
 */
package app.calveza.modern;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class VoiceSearchActivity extends Activity implements RecognitionListener {
    /**
     * Matched in onRequestPermissionsResult.
     */
    private static final int AUDIO_REQUEST=101;
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Static, so only one pending search exists at a time; a second begin overwrites it.
     */
    private static EditText target;
    private SpeechRecognizer recognizer;
    private TextView label;
    private TextView caption;
    private static Runnable onResult;
    /**
     * Makes deliver act only once; onDestroy also sets it so pending timer runs do nothing.
     */
    private boolean finished;
    /**
     * Latest non-empty partial text, used when the final result is empty, on error, or after
     * silence.
     */
    private String partial="";

    /**
     * Outlives onDestroy's clearing of target, so clearCompletedInput can still empty the last
     * filled field.
     */
    private static WeakReference<EditText> completedInput;

    public static void clearCompletedInput(){
        EditText input=completedInput==null?null:completedInput.get();
        if(input!=null) input.setText("");
        completedInput=null;
    }

    /**
     * The two-argument form passes no callback.
     */
    public static void begin(Activity activity,EditText input){begin(activity,input,null);}    public static void begin(Activity activity,EditText input,Runnable callback){ target=input; onResult=callback; activity.startActivity(new Intent(activity,VoiceSearchActivity.class)); }

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        // A recreated instance finishes at once instead of listening again.
        if(state!=null){finish(); return;}
        FrameLayout r=new FrameLayout(this); r.setBackgroundColor(0x99000000);
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); box.setPadding(32,28,32,28);
        GradientDrawable boxBg=new GradientDrawable(); boxBg.setColor(0xFFFFFFFF); boxBg.setCornerRadius(24); box.setBackgroundDrawable(boxBg);
        // The box is 80% of screen width, capped at 760dp.
        FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(Math.min((int)(getResources().getDisplayMetrics().widthPixels*0.80f),(int)(getResources().getDisplayMetrics().density*760f)),FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
        r.addView(box,bp);
        caption=new TextView(this); caption.setText("Tìm kiếm bằng giọng nói"); caption.setTextColor(0xFF5F6368); caption.setTextSize(26); caption.setGravity(Gravity.CENTER); box.addView(caption,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,90));
        ImageView icon=new ImageView(this); icon.setImageResource(android.R.drawable.ic_btn_speak_now); icon.setColorFilter(0xFFFFFFFF); GradientDrawable b=new GradientDrawable(); b.setShape(GradientDrawable.OVAL); b.setColor(0xFF1A73E8); icon.setBackgroundDrawable(b); icon.setPadding(32,32,32,32); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(144,144); ip.gravity=Gravity.CENTER; ip.topMargin=16; box.addView(icon,ip);
        label=new TextView(this); label.setText("Đang nghe…"); label.setTextColor(0xFF202124); label.setTextSize(27); label.setGravity(Gravity.CENTER); label.setPadding(20,16,20,16); box.addView(label,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,130));
        setContentView(r);
        // If the permission is not granted, onCreate returns and waits for
        // onRequestPermissionsResult; a reflection failure shows a toast and finishes.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){ try{ int g=(Integer)Activity.class.getMethod("checkSelfPermission", String.class).invoke(this,Manifest.permission.RECORD_AUDIO); if(g!=PackageManager.PERMISSION_GRANTED){ Activity.class.getMethod("requestPermissions", String[].class,int.class).invoke(this,new String[]{Manifest.permission.RECORD_AUDIO},AUDIO_REQUEST); return; } } catch(Exception e){Toast.makeText(this,"Không thể xin quyền micro",Toast.LENGTH_SHORT).show(); finish(); return;} }
        startListening();
    }

    /**
     * A denial, or empty grant results, shows a toast and finishes.
     */
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] g){ if(c==AUDIO_REQUEST&&g.length>0&&g[0]==PackageManager.PERMISSION_GRANTED) startListening(); else{Toast.makeText(this,"Cần quyền micro để tìm bằng giọng nói",Toast.LENGTH_LONG).show(); finish();} }

    /**
     * Finishes when no recognition service exists; otherwise requests free-form vi-VN recognition
     * with partial results and 3000 ms silence extras.
     */
    private void startListening(){ if(!SpeechRecognizer.isRecognitionAvailable(this)){Toast.makeText(this,"Thiết bị chưa có dịch vụ nhận dạng giọng nói",Toast.LENGTH_LONG).show(); finish(); return;} recognizer=SpeechRecognizer.createSpeechRecognizer(this); recognizer.setRecognitionListener(this); Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"vi-VN"); i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true); i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",3000L); i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS",3000L); recognizer.startListening(i); }

    /**
     * Returns the trimmed top candidate, or "" when the bundle or list is null or empty.
     */
    private String first(Bundle b){ if(b==null)return""; ArrayList<String> r=b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); return r==null||r.isEmpty()?"":r.get(0).trim(); }
    /**
     * The callback is captured in d before finish, so onDestroy's clearing of onResult does not
     * cancel it; empty text or no target just finishes.
     */
    private void deliver(String text){
        if(finished)return; finished=true; main.removeCallbacks(silence);
        if(target!=null&&!text.isEmpty()){target.setText(text); target.setSelection(target.length()); completedInput=new WeakReference<EditText>(target); Runnable d=onResult; finish(); if(d!=null) main.postDelayed(d,500L);} else finish();
    }

    /**
     * Delivers the partial text if there is any; otherwise stops the recognizer so it ends with
     * results or an error.
     */
    private final Runnable silence=new Runnable(){@Override public void run(){if(finished)return; if(!partial.isEmpty()) deliver(partial); else if(recognizer!=null) recognizer.stopListening();}};
    /**
     * onBeginningOfSpeech cancels the silence timer, and onEndOfSpeech restarts it at 3 s.
     */
    @Override public void onReadyForSpeech(Bundle p){label.setText("Đang nghe…");} @Override public void onBeginningOfSpeech(){main.removeCallbacks(silence);} @Override public void onRmsChanged(float r){} @Override public void onBufferReceived(byte[] b){} @Override public void onEndOfSpeech(){label.setText("Đã nghe xong · đang nhận kết quả…"); main.removeCallbacks(silence); main.postDelayed(silence,3000L);}
    /**
     * Partial text still counts as the result when an error arrives.
     */
    @Override public void onError(int e){ if(!partial.isEmpty())deliver(partial); else {Toast.makeText(this,"Không nhận được giọng nói, vui lòng thử lại",Toast.LENGTH_SHORT).show(); finish();} }
    @Override public void onResults(Bundle b){ String t=first(b); deliver(t.isEmpty()?partial:t);} 
    /**
     * Each non-empty partial restarts the timer; partials at 0.5 s and 1.2 s mean it fires at 4.2
     * s unless results arrive first.
     */
    @Override public void onPartialResults(Bundle b){String t=first(b); if(!t.isEmpty()){partial=t;label.setText(t);main.removeCallbacks(silence);main.postDelayed(silence,3000L);}} @Override public void onEvent(int t,Bundle b){}
    /**
     * Releases the recognizer and clears the static target and callback so later begin calls start
     * fresh.
     */
    @Override protected void onDestroy(){finished=true;main.removeCallbacks(silence);if(recognizer!=null){recognizer.cancel();recognizer.destroy();recognizer=null;}target=null;onResult=null;super.onDestroy();}
}
