/*
 * Builds episode labels and HLS links on a background thread, then posts the outcome to the UI
 * thread through EpisodeLoadDelivery. Inline base64 JSON is decoded locally, and any other link is
 * downloaded with SeriesPicker.fetch and must report status true. error starts as the generic
 * failure message and is cleared only after at least one valid link was collected, so any
 * exception, including the thrown IOExceptions, leaves it set.
 */
package app.calveza.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class EpisodeLoadTask implements Runnable{
        private final String url;private final Object source;private final Activity activity;
        private final Object player;private final ProgressDialog dialog;
        EpisodeLoadTask(final String raw,final Object movie,final Activity owner,final Object movieScreen,final ProgressDialog progress){
            url=raw;source=movie;activity=owner;player=movieScreen;dialog=progress;}

        public void run(){
            final ArrayList<String>labels=new ArrayList<>(),urls=new ArrayList<>();String error="Không tải được tập. Vui lòng thử lại.";
            // The prefix is 29 characters long, so substring(29) keeps only the base64 payload.
            try{String body=url.startsWith("data:application/json;base64,")?new String(Base64.decode(url.substring(29),Base64.DEFAULT),"UTF-8"):SeriesPicker.fetch(url);
                JSONObject json=new JSONObject(body);
                if(url.startsWith("data:application/json;base64,")){JSONArray episodes=json.getJSONArray("episodes");
                    // Inline entries are capped at 2000 by position, so skipped invalid links
                    // still count toward the cap. A missing name falls back to a one-based number,
                    // e.g. index 0 becomes Tập 1.
                    for(int index=0;index<episodes.length()&&index<2000;index++){JSONObject episode=episodes.getJSONObject(index);
                        String link=episode.optString("url","");
                        if(SeriesPicker.valid(link)){labels.add(episode.optString("name","Tập "+(index+1))+" · "+episode.optString("server",""));urls.add(link);} }
                    }else{if(!json.optBoolean("status",false))throw new IOException("API không trả thông tin phim");JSONArray servers=json.optJSONArray("episodes");
                    if(servers!=null)for(int serverIndex=0;serverIndex<servers.length();serverIndex++){JSONObject server=servers.getJSONObject(serverIndex);
                        // Servers that EpisodeLabels.accepts rejects for this title are skipped
                        // entirely.
                        if(!EpisodeLabels.accepts((String)source.getClass().getField("name").get(source),server.optString("server_name",""))){continue;}
                        JSONArray episodes=server.optJSONArray("server_data");
                        if(episodes==null)continue;
                        // Here the cap counts collected labels, so the 2000 limit covers all
                        // servers together rather than each one.
                        for(int index=0;index<episodes.length()&&labels.size()<2000;index++){JSONObject episode=episodes.getJSONObject(index);
                            String link=episode.optString("link_m3u8","");
                            if(SeriesPicker.valid(link)){labels.add("Tập "+episode.optString("name",String.valueOf(index+1))+" · "+server.optString("server_name",""));urls.add(link);} } }
                }if(labels.isEmpty())throw new IOException("Chưa có tập có link HLS");error="";
                }catch(Exception ignored){}
            activity.runOnUiThread(new EpisodeLoadDelivery(this,player,dialog,activity,source,error,labels,urls));}
    }
