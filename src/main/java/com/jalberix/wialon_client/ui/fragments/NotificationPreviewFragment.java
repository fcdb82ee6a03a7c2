package com.jalberix.wialon_client.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;

import java.util.Map;

/**
 * A card over the map with one stored notification (argument notification_id_key): its unit, time
 * and text. The unit panel removes it when it shows or hides.
 */
public class NotificationPreviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_preview, container, false);
        Map<String, String> notification = NotificationsDbHelper.getInstance(getActivity())
                .getNotification(getArguments().getLong(Constants.NOTIFICATION_ID_KEY, -1));
        if (notification != null) {
            ((TextView) view.findViewById(R.id.name)).setText(notification.get("unit_name"));
            ((TextView) view.findViewById(R.id.time)).setText(notification.get("time"));
            ((TextView) view.findViewById(R.id.text)).setText(notification.get("text"));
        }
        return view;
    }
}
