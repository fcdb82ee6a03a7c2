/*
 * Drives a list of units, where each row shows the unit's name, icon, street address, movement and
 * ignition status, and how long ago its last message came, plus action buttons that a swipe
 * reveals. Addresses are resolved asynchronously and stored in two static caches from
 * AddressUtils, one keyed by coordinates and one by unit. getView reads those caches and the
 * per-unit ignition and state maps held by EventsService. The filter swaps the displayed list for
 * a name-matched subset of the original list, and positions stored on the buttons index that
 * displayed list. The Context is cast to Activity and MainActivity, so it must be one.
 */
package com.jalberix.wialon_client.ui.adapters;

import static com.jalberix.wialon_client.utils.AddressUtils.UiAddressesCache;
import static com.jalberix.wialon_client.utils.AddressUtils.unitPreviousAddresses;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.commands.UnitCommandsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.SwipingLeftLayout;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Rows are bound from mUnits while mOriginalUnits keeps the unfiltered list, so clearing the
 * filter can restore every unit.
 */
public class UnitsMenuAdapter extends BaseAdapter implements Filterable {
    private Context mContext;
    private DateFormat mTimeFormat;
    private Bitmap mListMotion, mListParking;
    private int mMetricColor;
    /**
     * Holds the list currently shown: either the constructor's list or a new list built by the
     * filter; getCount, getItem and the button positions all refer to it.
     */
    private List<Unit> mUnits;
    private List<Unit> mOriginalUnits;
    private EventsService mEventsService;
    /**
     * Icon size in pixels that is requested from the server for each unit's image.
     */
    private int mImageSize;
    private String[] intervalPhrases;
    public static final int SWIPED_ITEM_POSITION_NONE = -1;
    /**
     * Position in mUnits of the row drawn swiped open, or SWIPED_ITEM_POSITION_NONE when no row is
     * open.
     */
    private int mSwipedItemPosition;
    private ListView listView;

    /**
     * Both lists start as the same reference, so the caller's list is shown until a filter result
     * replaces mUnits.
     */
    public UnitsMenuAdapter(Context context, List<Unit> units, EventsService eventsService) {
        mContext = context;
        mSwipedItemPosition = SWIPED_ITEM_POSITION_NONE;
        mOriginalUnits = units;
        mUnits = units;
        mEventsService = eventsService;
        // Converts 60 dp to pixels; on a screen with density 2.0 this gives 120.
        mImageSize = (int) (60 * context.getResources().getDisplayMetrics().density);
        intervalPhrases = context.getResources().getStringArray(R.array.time_intervals_short);
        mMetricColor = context.getResources().getColor(R.color.metric_color);
        mListMotion = BitmapFactory.decodeResource(context.getResources(), R.drawable.list_motion);
        mListParking = BitmapFactory.decodeResource(context.getResources(), R.drawable.list_parking);
        mTimeFormat = TimeUtils.getDeviceDefaultTimeFormat(mContext);
        // Starts address lookups up front so the caches may already hold results when rows are
        // first drawn.
        initAddresses();
    }

    /**
     * Requests an address for every unit that has a position. The callback only fills the two
     * caches and never touches views, so rows pick the results up on their next bind.
     */
    private void initAddresses() {
        try {
            if (mUnits != null) {
                for (final Unit unit : mUnits) {
                    UnitData.Position position = unit.getPosition();
                    if (position != null) {
                        final LatLng unitLatLng = new LatLng(position.getLatitude(), position.getLongitude());
                        AddressUtils.resolveAddress(unitLatLng, unit, new AddressUtils.AddressCallback() {
                            @Override
                            public void onAddressResolved(LatLng latLng, Unit unit, Spanned address) {
                                UiAddressesCache.put(latLng, address);
                                unitPreviousAddresses.put(unit, address);
                            }
                        });
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            // If the list changes during the loop, iteration stops here and the remaining units
            // get no lookup until their rows are bound.
            e.printStackTrace();
        }
    }

    /**
     * Only stores the value; rows show the change on their next getView, since no refresh is
     * triggered here.
     */
    public void setSwipedItemPosition(final int swipedItemPosition) {
        mSwipedItemPosition = swipedItemPosition;
    }

    @Override
    public int getCount() {
        return mUnits == null ? 0 : mUnits.size();
    }

    @Override
    public Unit getItem(int position) {
        return mUnits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the unit's own id, so a unit keeps the same item id whether or not the list is
        // filtered.
        return getItem(position).getId();
    }

    @Override
    public View getView(final int pos, View view, final ViewGroup parent) {
        listView = (ListView) parent;
        final ViewHolder holder;
        if (view == null) {
            // Inflated without a parent, so the layout's root parameters are not applied; the
            // panel width is set by hand below.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_units_list, null);
            holder = new ViewHolder();
            holder.container = view;
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.position = (TextView) view.findViewById(R.id.address);
            holder.lastMessageTimeAgo = (TextView) view.findViewById(R.id.last_message_time_ago);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.ignitionStatus = (ImageView) view.findViewById(R.id.ignition_status);
            holder.activityStatus = (ImageView) view.findViewById(R.id.activity_status);
            holder.stateStatus = (ImageView) view.findViewById(R.id.state_status);

            holder.statusHeader = view.findViewById(R.id.unit_info_above);
            holder.startAt = (TextView) view.findViewById(R.id.start);
            holder.duration = (TextView) view.findViewById(R.id.duration);
            holder.distance = (TextView) view.findViewById(R.id.distance);
            holder.distanceIcon = (ImageView) view.findViewById(R.id.distance_icon);
            holder.noData = (TextView) view.findViewById(R.id.current_status_no_data);

            holder.commandBtn = (TextView) view.findViewById(R.id.button_commands);
            holder.reportBtn = (TextView) view.findViewById(R.id.button_reports);
            holder.notificationsBtn = (TextView) view.findViewById(R.id.button_notifications);
            holder.locatorBtn = (TextView) view.findViewById(R.id.button_locator);

            // All four buttons share one listener, which tells them apart by view id and finds the
            // unit through the position tag.
            holder.reportBtn.setOnClickListener(mActionButtonListener);
            holder.notificationsBtn.setOnClickListener(mActionButtonListener);
            holder.commandBtn.setOnClickListener(mActionButtonListener);
            holder.locatorBtn.setOnClickListener(mActionButtonListener);

            view.setTag(holder);

            // Gives the main panel the full display width in pixels, whatever width the list
            // itself has.
            View panelContent = view.findViewById(R.id.panel_content);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    mContext.getResources().getDisplayMetrics().widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
            panelContent.setLayoutParams(layoutParams);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Unit unit = getItem(pos);

        if (unit != null) {

            holder.name.setText(unit.getName());

            Picasso.with(mContext).load(unit.getIconUrl(mImageSize)).into(holder.icon);

            final UnitData.Position position = unit.getPosition();
            if (position != null) {
                final LatLng unitLatLng = new LatLng(position.getLatitude(), position.getLongitude());

                // Tries the address cached for these exact coordinates first, then the unit's last
                // known address, and otherwise leaves the field empty while a new lookup runs.
                if (UiAddressesCache.get(unitLatLng) != null) {
                    holder.position.setText(UiAddressesCache.get(unitLatLng));
                } else {
                    if (unitPreviousAddresses.get(unit) != null) {
                        holder.position.setText(unitPreviousAddresses.get(unit));
                    } else {
                        holder.position.setText("");
                    }
                    // the tag lets the callback find this address view once the address is resolved
                    holder.position.setTag(unitLatLng);
                    final View parentView = view;
                    // The callback switches to the UI thread and looks the address view up by its
                    // coordinate tag. If the row has since been rebound to other coordinates, the
                    // lookup finds nothing and the result is neither shown nor cached.
                    AddressUtils.resolveAddress(unitLatLng, unit, new AddressUtils.AddressCallback() {
                        @Override
                        public void onAddressResolved(final LatLng latLng, final Unit unit, final Spanned address) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (parentView != null) {
                                        TextView addressTextView = (TextView) parentView.findViewWithTag(latLng);
                                        if (addressTextView != null) {
                                            addressTextView.setText(address);
                                            UiAddressesCache.put(latLng, address);
                                            unitPreviousAddresses.put(unit, address);
                                            // Redraws the list so other rows with the same
                                            // coordinates can read the newly cached address.
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                holder.position.setText(mContext.getString(R.string.no_position));
            }

            // The map holds a Boolean per unit id: true shows the sensor icon, while false or no
            // entry clears it.
            if (mEventsService.getUnitsIgnitions().get(unit.getId()) != null) {
                holder.ignitionStatus.setImageResource(mEventsService.getUnitsIgnitions().get(unit.getId()) ? R.drawable.sensor_on : 0);
            } else {
                holder.ignitionStatus.setImageResource(0);
            }

            UnitState unitState = mEventsService.getUnitsStates().get(unit.getId());
            // Without a state, a position or a state start event, the status header is hidden. A
            // positioned unit still gets a speed badge and a gray circle.
            if ((unitState == null) || (position == null) || (unitState.from == null)) {
                holder.statusHeader.setVisibility(View.GONE);
                holder.noData.setVisibility(View.VISIBLE);
                if (position != null) {
                    holder.stateStatus.setImageBitmap(BitmapUtils.getSpeedBitmap(mListMotion,
                            UnitUtils.getFormattedSpeed(position.getSpeed(), mContext.getResources())));
                    holder.activityStatus.setImageResource(R.drawable.unit_circle_state_gray);
                } else {
                    holder.stateStatus.setImageBitmap(null);
                    holder.activityStatus.setImageResource(0);
                    holder.ignitionStatus.setImageResource(0);
                }
            } else {
                holder.statusHeader.setVisibility(View.VISIBLE);
                holder.noData.setVisibility(View.GONE);

                holder.startAt.setText(unitState.getStartAt(mMetricColor, mTimeFormat));
                // Duration is server time minus the state start, both in seconds; a state that
                // began 1800 s before server time gives 1800.
                holder.duration.setText(UnitEventsUtils
                        .getFormattedEventDuration(Session.getInstance().getServerTime() - unitState.from.t, intervalPhrases,
                                mMetricColor));
                holder.stateStatus.setImageBitmap(unitState.getStateDrawable(mListMotion, mListParking,
                        UnitUtils.getFormattedSpeed(position.getSpeed(), mContext.getResources())));
                // Trips and stops show a green circle and the distance covered; any other state
                // shows blue and hides the distance.
                if (unitState.state == Event.STATE_TRIP || unitState.state == Event.STATE_STOP) {
                    holder.activityStatus.setImageResource(R.drawable.unit_circle_state_green);
                    holder.distance.setVisibility(View.VISIBLE);
                    holder.distanceIcon.setVisibility(View.VISIBLE);
                    holder.distance
                            .setText(UnitEventsUtils.getFormattedEventDistance(unitState.getDistanceWithMetric(), mMetricColor));
                } else {
                    holder.activityStatus.setImageResource(R.drawable.unit_circle_state_blue);
                    holder.distance.setVisibility(View.GONE);
                    holder.distanceIcon.setVisibility(View.GONE);
                }
            }

            if (position != null) {
                holder.lastMessageTimeAgo.setVisibility(View.VISIBLE);
                holder.lastMessageTimeAgo.setText(
                        TimeUtils.getRudeTimeAgo(mContext, Session.getInstance().getServerTime(), position.getTime()));
                // message time ago background
                final int BACKGROUND_DEFAULT = R.drawable.ago_gray;
                int nowBackground = BACKGROUND_DEFAULT;
                // Age in seconds sets the badge color: up to 300 is green, up to 3600 yellow, up
                // to 86400 orange, and anything older gray; 7200 s gives orange.
                long secondsAgo = Session.getInstance().getServerTime() - position.getTime();
                if (secondsAgo <= 5 * DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS) {
                    nowBackground = R.drawable.ago_green;
                } else if (secondsAgo <= DateUtils.HOUR_IN_MILLIS / DateUtils.SECOND_IN_MILLIS) {
                    nowBackground = R.drawable.ago_yellow;
                } else if (secondsAgo <= DateUtils.DAY_IN_MILLIS / DateUtils.SECOND_IN_MILLIS) {
                    nowBackground = R.drawable.ago_orange;
                }
                holder.lastMessageTimeAgo.setBackgroundResource(nowBackground);
                // for a message a week old or older: clear the status icons
                if (secondsAgo >= DateUtils.WEEK_IN_MILLIS / DateUtils.SECOND_IN_MILLIS) {
                    holder.ignitionStatus.setImageResource(0);
                    holder.activityStatus.setImageResource(0);
                    holder.stateStatus.setImageBitmap(null);
                }
            } else {
                holder.lastMessageTimeAgo.setVisibility(View.GONE);
            }

            // Units with no position are drawn faded to 30% opacity.
            holder.container.setAlpha(position != null ? 1f : 0.3f);

            // Each tag holds the row's index in mUnits, which the click listener reads back.
            holder.reportBtn.setTag(pos);
            holder.notificationsBtn.setTag(pos);
            holder.locatorBtn.setTag(pos);

            User user = Session.getInstance().getCurrUser();
            // The button is enabled only when a user is logged in and stored notifications exist
            // for this server, user and unit.
            boolean notificationsAvailable = user != null && NotificationsDbHelper.getInstance(mContext)
                    .getNotificationsCount(PushUtils.getCurrentServerHashCode(), user.getId(), unit.getId()) > 0;

            holder.notificationsBtn.setEnabled(notificationsAvailable);

            holder.commandBtn.setTag(pos);
            holder.commandBtn.setEnabled(UnitUtils.getAvailableCommands(unit).size() > 0);

            ((SwipingLeftLayout) view).toggle(pos == mSwipedItemPosition, false);

            // Records the last touched row in the list's tag and returns false, so the touch still
            // reaches normal click and scroll handling.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    parent.setTag(v);
                    return false;
                }
            });

        }
        return view;
    }

    /**
     * Hides the soft keyboard when the context is an Activity, then acts on the tapped row's unit;
     * the tag must be the Integer set in getView.
     */
    private View.OnClickListener mActionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Activity.class.isInstance(mContext)) {
                UIUtils.hideSoftKeyboard((Activity) mContext);
            }
            int id = v.getId();
            int pos = (Integer) v.getTag();
            Analytics analytics = WialonApp.getAnalytics(mContext);
            if (id == R.id.button_commands) {
                analytics.onActionButtonsEvent(Analytics.ActionButtonsParam.COMMANDS);
                // Opens the command screen for this unit by casting the context to MainActivity.
                Fragment fragment = UnitCommandsFragment.create(getItem(pos).getId());
                ((MainActivity) mContext).switchContent(fragment, true);
            } else if (id == R.id.button_notifications) {
                analytics.onActionButtonsEvent(Analytics.ActionButtonsParam.NOTIFICATIONS);
                ((MainActivity) mContext).switchToUnitNotifications(
                        new TabListAdapter.TabListItem(getItem(pos).getId(), getItem(pos).getName()),
                        BaseHeaderFragment.HeaderType.BACK_TITLE_MAP);
            } else if (id == R.id.button_reports) {
                // The reports button only shows a toast with the unit name.
                UIUtils.showToast(mContext, getItem(pos).getName() + " Report");
            } else if (id == R.id.button_locator) {
                analytics.onActionButtonsEvent(Analytics.ActionButtonsParam.LOCATOR);
                Unit unit = mUnits.get(pos);
                UIUtils.showLinkDurationDialog(mContext, unit.getId());
                ((SwipingLeftLayout) v.getParent().getParent().getParent().getParent()).toggle(false, true);
                // Clears the swiped position so the row is drawn closed when next bound.
                mSwipedItemPosition = SWIPED_ITEM_POSITION_NONE;
            }
        }
    };

    /**
     * Caches a row's views so recycled rows skip the findViewById lookups.
     */
    private static final class ViewHolder {
        ImageView icon, ignitionStatus, stateStatus, activityStatus, distanceIcon;
        View container, statusHeader;
        TextView startAt, duration, distance, notificationsBtn, position, commandBtn, name, noData, lastMessageTimeAgo, locatorBtn, reportBtn;
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread, so
     * mUnits is replaced only on the UI thread.
     */
    private Filter filter = new Filter() {
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the displayed list wholesale; mOriginalUnits is never changed.
            mUnits = (List<Unit>) results.values;
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // An empty or null query hands back the original list itself, not a copy.
            if (constraint == null || constraint.length() == 0) {
                results.values = mOriginalUnits;
                results.count = mOriginalUnits != null ? mOriginalUnits.size() : 0;
            } else {
                List<Unit> filterResultsData = new ArrayList<Unit>();
                if (mOriginalUnits != null) {
                    for (Unit unit : mOriginalUnits) {
                        // Case-insensitive substring match: the query "tr" matches "Truck 5" and
                        // "Tractor".
                        if (unit.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterResultsData.add(unit);
                        }
                    }
                }
                results.values = filterResultsData;
                results.count = filterResultsData.size();
            }

            return results;
        }
    };

    @Override
    public Filter getFilter() {
        // Returns the same Filter instance on every call.
        return filter;
    }

}
