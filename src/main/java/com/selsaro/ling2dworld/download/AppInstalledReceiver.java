/*
 * Receives package install and removal broadcasts and passes the package name to the shared
 * DownloadManager, which updates the download row for that package.
 */
package com.selsaro.ling2dworld.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String dataString = intent.getDataString();
        // The data string looks like package:name, so the name is everything after the first
        // colon.
        String packName = dataString.substring(dataString.indexOf(":") + 1);
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            //安装
            DownloadManager.get().installAPP(packName);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            //卸载
            DownloadManager.get().uninstallAPP(packName);
        }

    }
}
