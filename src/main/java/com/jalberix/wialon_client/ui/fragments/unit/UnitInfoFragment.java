/*
 * Keeps one unit at a time and rebuilds the adapter's group list from it. updateUnit moves the
 * position listener from the old unit to the new one, drops the old sensor values and address,
 * draws the list, then widens the session's data flags for the unit. Listener events and the flag
 * response both end in refresh on the UI thread. refresh draws what is already known and starts
 * two async lookups, sensor values and address, whose answers redraw only if their unit is still
 * the current one. Nothing is drawn until both a unit and an adapter exist, so whichever of
 * updateUnit and onCreateView comes last draws the first list.
 */
package com.jalberix.wialon_client.ui.fragments.unit;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.ui.views.AnimatedExpandableListView;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.ItemPropertiesPlugin;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData.Position;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Info tab: the unit's last message (time, address, position, speed, altitude, satellites) as
 * plain rows, then its counters, sensors with their values in the last message, custom fields,
 * drivers and trailers as groups that open and close. The unit is subscribed with the data flags of
 * these; the list is rebuilt on each new message of the unit.
 */
public class UnitInfoFragment extends BaseUnitFragment {
    /**
     * The metric text that marks a binary sensor; such a sensor's value is shown as on or off
     * instead of a number.
     */
    private static final String ON_OFF = "On/Off";

    /**
     * The unit shown; null until updateUnit gives one, and refresh and showGroups do nothing while
     * it is null.
     */
    private Unit mUnit;
    /**
     * The same list object is handed to the adapter in onCreateView, and showGroups clears and
     * refills it in place, so the field must never be pointed at a new list.
     */
    private final List<UnitInfoAdapter.Group> mGroups = new ArrayList<>();
    private UnitInfoAdapter mAdapter;
    /**
     * The last answer of unit/calc_last_message, keyed by sensor id; it is emptied on a unit
     * change so that one unit's values never appear under another unit's sensors.
     */
    private JsonObject mSensorValues = new JsonObject();
    /**
     * The address of the current position, from the cache or the resolver; while it is null the
     * address row shows empty text.
     */
    private Spanned mAddress;

    /**
     * Listener events may arrive off the UI thread, so the handler hops to it before touching
     * views; subscribe also calls it directly, with all arguments null, once the server has
     * accepted the new flags.
     */
    private final EventHandler mUnitEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum event, Object sender, Object oldData, Object newData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mUnit != null) {
            // A unit given before the fragment was attached gets its listener here, because
            // updateUnit only adds it when mActivity is set.
            mUnit.addListener(mUnitEventHandler, Unit.events.changePosition);
        }
    }

    @Override
    public void onDetach() {
        if (mUnit != null) {
            // Mirrors onAttach, so position changes no longer refresh a fragment that has left its
            // activity.
            mUnit.removeListener(mUnitEventHandler, Unit.events.changePosition);
        }
        super.onDetach();
    }

    @Override
    public void updateUnit(Unit unit) {
        if (mUnit != null) {
            // The old unit's listener goes first; otherwise its moves would keep redrawing the new
            // unit's list.
            mUnit.removeListener(mUnitEventHandler, Unit.events.changePosition);
        }
        mUnit = unit;
        // Cached values belong to the previous unit, so both are reset before the first refresh of
        // the new one.
        mSensorValues = new JsonObject();
        mAddress = null;
        // When not yet attached, the listener is added later in onAttach, which keeps it from
        // being added twice.
        if (mUnit != null && mActivity != null) {
            mUnit.addListener(mUnitEventHandler, Unit.events.changePosition);
        }
        refresh();
        if (mUnit != null) {
            subscribe(mUnit);
        }
    }

    /** Adds to the session the unit's data that the tab shows beyond its position, then shows it. */
    private void subscribe(Unit unit) {
        UpdateSpec spec = new UpdateSpec();
        spec.setMode(1);
        spec.setType("col");
        spec.setData(new Long[]{unit.getId()});
        // The flags are OR'd into one mask, so a single request asks for sensors, counters,
        // drivers, trailers and custom fields together.
        spec.setFlags(Unit.dataFlag.sensors.getValue() | Unit.dataFlag.counters.getValue() | Unit.dataFlag.drivers.getValue()
                | Unit.dataFlag.trailers.getValue() | Item.dataFlag.customFields.getValue());
        Session.getInstance().updateDataFlags(new UpdateSpec[]{spec}, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Reuses the position handler so the list is redrawn on the UI thread with the
                // newly sent data.
                mUnitEventHandler.onEvent(null, null, null, null);
            }
        });
    }

    public void onTabChanged(boolean selected) {
        // The tab view is reported to analytics only when the fragment has an activity.
        if (selected && mActivity != null) {
            getAnalytics().onUnitTabsEvent(Analytics.UnitTabsParam.INFO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be an AnimatedExpandableListView, or this cast fails.
        final AnimatedExpandableListView list = (AnimatedExpandableListView) inflater.inflate(R.layout.fragment_unit_info, container, false);
        mAdapter = new UnitInfoAdapter(mActivity, mGroups);
        list.setAdapter(mAdapter);
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click so the list's own expand or collapse does not
                // also run; a group without rows is never opened.
                if (list.isGroupExpanded(groupPosition)) {
                    list.collapseGroupWithAnimation(groupPosition);
                } else if (mAdapter.getRealChildrenCount(groupPosition) > 0) {
                    list.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });
        // A tap on a row opens its link (a phone number, a mail address or a web page) if it has one.
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Each row must have a view with the summary id; only the first link in its text
                // is followed, and false lets the list handle a row without links.
                TextView summary = (TextView) v.findViewById(R.id.summary);
                if (summary.getText() instanceof Spanned) {
                    Spanned text = (Spanned) summary.getText();
                    ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
                    if (links.length > 0) {
                        links[0].onClick(summary);
                        return true;
                    }
                }
                return false;
            }
        });
        // Covers the case where the unit arrived before the view existed.
        refresh();
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the adapter gone, refresh and showGroups return at once, so answers that arrive
        // after the view is destroyed are dropped.
        mAdapter = null;
    }

    /** Shows the unit's data and asks the server for what it adds: the sensor values and address. */
    private void refresh() {
        if (mUnit == null || mAdapter == null) {
            return;
        }
        showGroups();
        // The unit is captured so an answer can be checked against the then-current unit; if A is
        // replaced by B before A's values arrive, A's values are ignored.
        final Unit unit = mUnit;
        // The server is only asked for values when the unit has sensors; otherwise the sensor
        // group shows no rows.
        if (!unit.getSensorPlugin().getProperties().isEmpty()) {
            JsonObject params = new JsonObject();
            params.addProperty("unitId", unit.getId());
            RemoteHttpClient.getInstance().remoteCall("unit/calc_last_message", params.toString(), new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    final JsonObject values = Session.getInstance().getJsonParser().parse(response).getAsJsonObject();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (unit == mUnit) {
                                mSensorValues = values;
                                showGroups();
                            }
                        }
                    });
                }
            });
        }
        Position position = unit.getPosition();
        if (position != null) {
            LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
            mAddress = AddressUtils.UiAddressesCache.get(latLng);
            if (mAddress == null) {
                AddressUtils.resolveAddress(latLng, unit, new AddressUtils.AddressCallback() {
                    @Override
                    public void onAddressResolved(LatLng latLng, Unit resolved, final Spanned address) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The unit handed back by the resolver must still be the current
                                // one, the same check as for sensor values.
                                if (resolved == mUnit) {
                                    mAddress = address;
                                    showGroups();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    private void showGroups() {
        if (mUnit == null || mAdapter == null) {
            return;
        }
        Resources res = mActivity.getResources();
        mGroups.clear();
        Position position = mUnit.getPosition();
        if (position != null) {
            // The message time is in seconds and Date takes milliseconds, so 1500000000 becomes
            // 1500000000000; date and time use the device's formats.
            mGroups.add(new UnitInfoAdapter.Group(Constants.UNIT_INFO_LAST_MSG_TIME, res.getString(R.string.info_last_message),
                    TimeUtils.getDeviceDefaultDateFormat(mActivity).format(new Date(position.getTime() * 1000L)) + " "
                            + TimeUtils.getDeviceDefaultTimeFormat(mActivity, true).format(new Date(position.getTime() * 1000L))));
            mGroups.add(new UnitInfoAdapter.Group(Constants.UNIT_INFO_ADDRESS, res.getString(R.string.info_address),
                    mAddress != null ? mAddress.toString() : ""));
            // Locale.US keeps a dot as the decimal separator whatever the device locale, with five
            // decimals, e.g. "53.90453, 27.56151".
            mGroups.add(new UnitInfoAdapter.Group(Constants.UNIT_INFO_LOCATION, res.getString(R.string.info_position),
                    String.format(Locale.US, "%.5f, %.5f", position.getLatitude(), position.getLongitude())));
            mGroups.add(new UnitInfoAdapter.Group(Constants.UNIT_INFO_SPEED, res.getString(R.string.info_speed),
                    UnitUtils.getFormattedSpeed(position.getSpeed(), res)));
            mGroups.add(new UnitInfoAdapter.Group(Constants.UNIT_INFO_ALT, res.getString(R.string.info_altitude),
                    position.getAltitude() + " " + res.getString(R.string.info_metres)));
            mGroups.add(new UnitInfoAdapter.Group(Constants.UNIT_INFO_SATS, res.getString(R.string.info_satellites),
                    String.valueOf(position.getSatellites())));
        } else {
            // Without a position the last-message rows are left out and only this one row says so.
            mGroups.add(new UnitInfoAdapter.Group(Constants.UNIT_INFO_LOCATION, res.getString(R.string.info_position),
                    res.getString(R.string.no_position)));
        }

        // At most two decimals with trailing zeros dropped: 12.0 gives "12", 1234.5 gives
        // "1234.5", 3.456 gives "3.46".
        DecimalFormat number = new DecimalFormat("0.##");
        UnitInfoAdapter.Group counters = new UnitInfoAdapter.Group(Constants.UNIT_INFO_COUNTERS, res.getString(R.string.info_counters));
        counters.addChild(new UnitInfoAdapter.Child(1, res.getString(R.string.info_mileage),
                number.format(mUnit.getMileageCounter()) + " " + res.getString(R.string.info_km)));
        counters.addChild(new UnitInfoAdapter.Child(2, res.getString(R.string.info_engine_hours),
                number.format(mUnit.getEngineHoursCounter()) + " " + res.getString(R.string.h)));
        mGroups.add(counters);

        UnitInfoAdapter.Group sensors = new UnitInfoAdapter.Group(Constants.UNIT_INFO_SENSORS, res.getString(R.string.info_sensors));
        for (JsonObject sensor : UnitUtils.getEntries(mUnit.getSensorPlugin())) {
            String id = sensor.get("id").getAsString(), metric = sensor.get("m").getAsString();
            String value = res.getString(R.string.no_data);
            // A sensor without a value in the last answer shows the no-data text.
            if (mSensorValues.has(id)) {
                double v = mSensorValues.get(id).getAsDouble();
                // For On/Off any nonzero value is on; other values get their metric, and trim
                // drops the trailing space when the metric is empty, so 12.5 with "" gives "12.5".
                value = ON_OFF.equals(metric) ? res.getString(v != 0 ? R.string.info_on : R.string.info_off)
                        : (number.format(v) + " " + metric).trim();
            }
            sensors.addChild(new UnitInfoAdapter.Child(sensor.get("id").getAsLong(), sensor.get("n").getAsString(), value));
        }
        mGroups.add(sensors);

        // Custom fields show their "v" field; drivers and trailers show "p".
        mGroups.add(linkGroup(Constants.UNIT_INFO_CFIELDS, res.getString(R.string.info_custom_fields), mUnit.getCustomFieldsPlugin(), "v"));
        mGroups.add(linkGroup(Constants.UNIT_INFO_DRIVERS, res.getString(R.string.info_drivers), mUnit.getDriversPlugin(), "p"));
        mGroups.add(linkGroup(Constants.UNIT_INFO_TRAILERS, res.getString(R.string.info_trailers), mUnit.getTrailersPlugin(), "p"));
        // The adapter is told only once, after the whole list has been rebuilt.
        mAdapter.notifyDataSetChanged();
    }

    /** A group of the plugin's entries, each its name over the given field, with its links. */
    private static UnitInfoAdapter.Group linkGroup(long id, String title, ItemPropertiesPlugin plugin, String field) {
        UnitInfoAdapter.Group group = new UnitInfoAdapter.Group(id, title);
        for (JsonObject entry : UnitUtils.getEntries(plugin)) {
            // An entry without the field gets empty text under its name.
            group.addChild(new UnitInfoAdapter.Child(entry.get("id").getAsLong(), entry.get("n").getAsString(),
                    entry.has(field) ? entry.get(field).getAsString() : "", true));
        }
        return group;
    }
}
