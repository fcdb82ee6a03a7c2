package com.jalberix.wialon_client.ui.fragments;

import android.app.Fragment;

/**
 * A preview card over the map, tagged with this class's name; the unit panel removes it when it
 * shows or hides. Nothing in the app adds one.
 */
public class UnitPreviewFragment extends Fragment {
}
