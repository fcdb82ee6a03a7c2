package com.jalberix.wialon_client.ui.fragments.base;

import android.app.Activity;
import android.app.Fragment;

import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.MainActivity;

/**
 * What the app's screens and the unit panel's tabs share: the activity while attached, posting to the
 * UI or a worker thread, analytics and the events service.
 */
public abstract class BaseFragment extends Fragment {

    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Runs on the UI thread while the fragment is attached; dropped when it is not.
     */
    protected void runOnUiThread(final Runnable runnable) {
        Activity activity = mActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null) {
                        runnable.run();
                    }
                }
            });
        }
    }

    protected void runOnWorkerThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    protected EventsService getEventsService() {
        return mActivity instanceof MainActivity ? ((MainActivity) mActivity).getEventsService() : null;
    }

    protected Analytics getAnalytics() {
        return WialonApp.getAnalytics(mActivity);
    }
}
