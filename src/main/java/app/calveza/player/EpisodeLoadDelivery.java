/*
 * Carries a finished episode-list load from the background loader back to the UI thread, then
 * either hands the list to SeriesPicker or shows the error and leaves. It first clears the movie's
 * loading mark so a later open can start a new load.
 */
package app.calveza.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.util.ArrayList;

class EpisodeLoadDelivery implements Runnable{
        private final Object player,source;final Activity activity;private final ProgressDialog dialog;private final String error;private final ArrayList labels,urls;
        EpisodeLoadDelivery(final EpisodeLoadTask task,final Object movie,final ProgressDialog progress,final Activity owner,final Object item,final String message,final ArrayList labelList,final ArrayList urlList){
            player=movie;dialog=progress;activity=owner;source=item;error=message;labels=labelList;urls=urlList;}

        public void run(){
            // isShowing is read before dismiss because a dialog the user cancelled is already
            // closed, and its cancel listener has already left the picker, so the result is
            // discarded.
            SeriesPicker.loading.remove(player);final boolean dismissed=!dialog.isShowing();dialog.dismiss();if(activity.isFinishing()||dismissed)return;
            // If channel holds a different entry, the user opened something else and this result is
            // dropped.
            try{if(player.getClass().getField("channel").get(player)!=source)return;
                if(error.isEmpty())SeriesPicker.show(activity,player,source,labels,urls);
                else{Toast.makeText(activity,error,Toast.LENGTH_LONG).show();SeriesPicker.cancel(activity,player,source);}
                }catch(Exception ignored){}}
    }
