/*
 * When the dialog's OK is pressed, this reads the current user's mobile-apps plugin and queues one
 * delete for each entry that PushUtils.isSameUser matches to this app's name, package and device.
 * It sends the deletes as one batch and hands the runnable to the UI thread once the batch
 * answers, whether it succeeded or failed. With no user or no plugin, the runnable runs at once on
 * the calling thread and nothing is sent.
 */
package com.jalberix.wialon_client.ui.views.utils;

import android.app.Activity;
import android.os.Build;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.ItemPropertiesPlugin;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;

/**
 * OK of the "remove remote apps" dialog: deletes this app's entries for this device from the
 * user's mobile apps in one batch, then runs the runnable on the UI thread.
 */
public class OkButtonClickListener implements OkCancelDialogFragment.BtnListener {
    private final Activity mActivity;
    private final Runnable mRunnable;

    public OkButtonClickListener(Activity activity, Runnable runnable) {
        mActivity = activity;
        mRunnable = runnable;
    }

    @Override
    public void onPressed() {
        User user = Session.getInstance().getCurrUser();
        ItemPropertiesPlugin apps = user == null ? null : user.getMobileAppsPlugin();
        if (apps == null) {
            mRunnable.run();
            return;
        }
        // Device label with the manufacturer's first letter upper-cased, e.g. manufacturer "xyz"
        // and model "A1" give "Xyz A1".
        String device = Character.toUpperCase(Build.MANUFACTURER.charAt(0)) + Build.MANUFACTURER.substring(1) + " " + Build.MODEL;
        RemoteHttpClient.getInstance().startBatch();
        // Loops over a copy, so the deletes queued inside the loop never run over the plugin's own
        // collection.
        for (String app : new ArrayList<>(apps.getProperties())) {
            if (PushUtils.isSameUser(app, mActivity.getString(R.string.app_name), mActivity.getPackageName(), device)) {
                // Each entry is JSON text, and its "id" field is the property id the delete uses.
                apps.deleteProperty(Session.getInstance().getJsonParser().parse(app).getAsJsonObject().get("id").getAsLong(),
                        new ResponseHandler());
            }
        }
        // Both outcomes end the same way, so the follow-up runs even when the deletes fail.
        RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                mActivity.runOnUiThread(mRunnable);
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                mActivity.runOnUiThread(mRunnable);
            }
        });
    }
}
