package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalberix.wialon_client.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;

/**
 * The day strip of the history tab: each item is a day offset (0 today, -n n days ago), shown as
 * that day's date.
 */
public class DaysAdapter extends ArrayAdapter<Integer> {
    private final int mTextViewResourceId;
    private final DateFormat mDateFormat;

    public DaysAdapter(Context context, int resource, int textViewResourceId, List<Integer> offsets) {
        super(context, resource, textViewResourceId, offsets);
        mTextViewResourceId = textViewResourceId;
        mDateFormat = TimeUtils.getDeviceDefaultDateFormat(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(mTextViewResourceId)).setText(TimeUtils.getDayInPast(getItem(position), mDateFormat));
        return view;
    }
}
