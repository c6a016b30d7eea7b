/*
 * Builds a one-line status text by comparing the installed package's versionCode with the
 * versionCode inside the response's "currentRelease" object.
 */
package app.calveza.modern;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.json.JSONObject;

/** Builds user-facing update messages. */
public final class UpdateMessage {
    private UpdateMessage(){}

    public static String current(Activity activity, JSONObject data){
        // "?" and 0 remain if the package lookup fails.
        String installed="?";
        int installedCode=0;
        try {
            PackageInfo info=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            installed=info.versionName;
            installedCode=info.versionCode;
        } catch(Exception ignored){}
        JSONObject release=data==null?null:data.optJSONObject("currentRelease");
        if(release==null) return "Đang dùng phiên bản " + installed + ". Chưa có thông tin bản phát hành.";
        String remote=release.optString("versionName","?");
        int remoteCode=release.optInt("versionCode",0);
        // For example, installed code 12 and remote 14 means a newer release exists; equal codes
        // mean up to date; a lower remote code shows both version names.
        if(remoteCode>installedCode) return "Đang dùng " + installed + "; có bản " + remote + " mới. Vui lòng thử kiểm tra lại.";
        if(remoteCode==installedCode) return "Bạn đang dùng phiên bản mới nhất · " + installed;
        return "Đang dùng phiên bản " + installed + " · Bản phát hành trên web: " + remote;
    }
}
