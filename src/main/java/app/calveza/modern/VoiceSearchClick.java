package app.calveza.modern;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/** Starts voice search for the field and presses the search button on a result. */
public final class VoiceSearchClick implements View.OnClickListener {
    private final Activity activity; private final EditText field; private final Button search;
    public VoiceSearchClick(Activity activity,EditText field,Button search){ this.activity=activity; this.field=field; this.search=search; }
    /**
     * On a non-empty result the field is filled, and the search button is clicked 500 ms after the
     * overlay closes.
     */
    @Override public void onClick(View view){ VoiceSearchActivity.begin(activity,field,new Runnable(){ public void run(){ search.performClick(); }}); }
}
