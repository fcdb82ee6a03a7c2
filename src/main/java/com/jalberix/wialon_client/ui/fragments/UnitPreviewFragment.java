package com.jalberix.wialon_client.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.wialon.core.Session;
import com.wialon.item.Item;

/**
 * A card over the map with a unit's name (argument unit_id_key). The unit panel removes it when it
 * shows or hides.
 */
public class UnitPreviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_preview, container, false);
        Item unit = Session.getInstance().getItem(getArguments().getLong(Constants.UNIT_ID_KEY, 0));
        ((TextView) view.findViewById(R.id.name)).setText(unit != null ? unit.getName() : "");
        return view;
    }
}
