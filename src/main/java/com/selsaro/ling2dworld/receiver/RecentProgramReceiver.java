/*
 * Records a recent program from a broadcast into MyProgramProvider's table, replacing any row with
 * the same package name. onReceive reads the extras into a RecentModel. Only when name, package
 * and logo path are all present does it call insertRecentProgram. That method scans the existing
 * rows, deletes the rows for a matching package, then schedules the insert of the new row one
 * second later.
 */
package com.selsaro.ling2dworld.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;

import com.selsaro.ling2dworld.db.MyProgramProvider;
import com.selsaro.ling2dworld.model.RecentModel;
import com.selsaro.ling2dworld.util.LogUtil;

public class RecentProgramReceiver extends BroadcastReceiver {
        
        /**
         * Overwritten on each matching broadcast; the model passed on is always the one just
         * built.
         */
        private RecentModel rm;
        
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Any other action is ignored; the constant-first compare means a null action is
                // ignored too.
                if ("com.wasd.vrmk2.start.recent.program.receiver".equals(action)) {
                        rm = new RecentModel();
                        // A missing appId extra becomes 0; it is stored as is, and matching goes
                        // by package name, not by this id.
                        rm.appId = intent.getIntExtra("appId", 0);
                        rm.name = intent.getStringExtra("name");
                        rm.pkgName = intent.getStringExtra("pkgName");
                        rm.logoLocal = intent.getStringExtra("logoLocal");
                        
                        LogUtil.i("onReceive", "onReceive rm.appId=" + rm.appId);
                        LogUtil.i("onReceive", "onReceive rm.name=" + rm.name);
                        LogUtil.i("onReceive", "onReceive rm.pkgName=" + rm.pkgName);
                        LogUtil.i("onReceive", "onReceive rm.logoLocal=" + rm.logoLocal);
                        
                        // The three string extras are null when absent; all must be present,
                        // otherwise nothing is written to the provider.
                        if (rm.name != null && rm.pkgName != null && rm.logoLocal != null) {
                                insertRecentProgram(context, rm);
                        }
                }
        }
        
        /**
         * Maps each RecentModel field to the same column names used in the query projection below.
         */
        private ContentValues getValues(RecentModel model) {
                ContentValues values = new ContentValues();
                values.put("app_id", model.appId);
                values.put("name", model.name);
                values.put("pkg_name", model.pkgName);
                values.put("logo_local", model.logoLocal);
                return values;
        }
        
        private void insertRecentProgram(final Context context, final RecentModel model) {
                // Reads every row (no selection) so the package can be compared in Java; only
                // pkg_name is read from the result.
                Cursor cursor = context.getContentResolver().query(MyProgramProvider.URI_PROGRAM,
                                new String[] { "app_id",
                                                "name",
                                                "pkg_name",
                                                "logo_local" },
                                null, null, null);
                // If the provider returns a null cursor, neither the delete nor the insert
                // happens.
                if (cursor != null) {
                        cursor.moveToFirst();
                        // moveToFirst runs before the count check, so an empty table skips the
                        // loop instead of reading from an invalid position.
                        if (cursor.getCount() > 0) {
                                int pkgNameIndex = cursor.getColumnIndex("pkg_name");
                                do {
                                        // model.pkgName is non-null here because onReceive checked
                                        // it, so equals cannot throw on the model side.
                                        if (model.pkgName.equals(cursor.getString(pkgNameIndex))) {
                                                // The where clause removes every row with this
                                                // package, not only the one found, so one break is
                                                // enough.
                                                context.getContentResolver().delete(MyProgramProvider.URI_PROGRAM,
                                                                "pkg_name=?", new String[] { model.pkgName });
                                                break;
                                        }
                                } while (cursor.moveToNext());
                        }
                        // The insert is queued on this thread's looper, 1000 ms from now, rather than
                        // run inline, so it always happens after the delete above. The Runnable
                        // never uses the cursor, so closing the cursor below is safe.
                        new Handler().postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                        // Values are built when the Runnable runs, from the same
                                        // model captured at scheduling time.
                                        ContentValues values = getValues(model);
                                        context.getContentResolver().insert(MyProgramProvider.URI_PROGRAM, values);
                                }
                        }, 1000);
                        cursor.close();
                }
        }
        
}
