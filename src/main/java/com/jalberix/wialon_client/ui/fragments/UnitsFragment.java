/*
 * Shows the units currently monitored in the session as a list and lets the user switch to an edit
 * mode where every unit found by a server search can be checked or unchecked. State records the
 * mode, and updateViewByState swaps the list adapter, title, header button listener and bottom bar
 * for each mode; onNewSession re-applies the last mode. In view mode the list comes from the
 * session's units sorted by name and is redrawn on session server updates, notification changes
 * and unit-state callbacks from the events service, which onResume starts after a one-second delay
 * and onPause stops. Accepting in edit mode compares the checks with what the session holds, sends
 * the adds and removes in one batch, then asks the events service to update units. Left swipes on
 * view-mode rows keep at most one visible row opened.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.services.EventServiceHandler;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.UnitsListEditAdapter;
import com.jalberix.wialon_client.ui.adapters.UnitsMenuAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.jalberix.wialon_client.ui.views.SwipingLeftLayout;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.MonitoringUnitsUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.SwipeDetector;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.extra.SearchSpec;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UnitsFragment extends BaseHeaderFragment implements SessionHandler {

    /**
     * VIEW shows the monitored units with swipeable rows; EDIT shows the checkable list of all
     * units returned by the search.
     */
    private enum State {
        VIEW, EDIT
    }

    private UnitsListEditAdapter mEditAdapter;
    private UnitsMenuAdapter mMonitoringAdapter;
    private EditText mSearchEditText;
    private ListView mListView;
    private SwipeDetector mSwipeDetector;
    private CircularProgressView mProgress;
    private View mBottomButtons;
    /**
     * Mode most recently requested from updateViewByState; onNewSession re-applies it, so a
     * session change during an edit-mode search runs the search again.
     */
    private State mState;

    private ImageView eyeOrAcceptButton;
    private ImageView cancelEditButton;


    /**
     * Orders units by name ignoring case, so "alpha" sorts before "Beta"; used to sort the
     * view-mode list.
     */
    public static Comparator<Unit> unitNameComparator = new Comparator<Unit>() {
        @Override
        public int compare(Unit lhs, Unit rhs) {
            return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
        }
    };

    /**
     * The redraw is posted with runOnUiThread so the adapter is touched on the UI thread whatever
     * thread delivers the event; all event arguments are ignored.
     */
    private EventHandler sessionEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum eventType, Object sender, Object oldValue, Object newValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Null until updateViewByState has built the view-mode list at least once.
                        if (mMonitoringAdapter != null) {
                            mMonitoringAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    };


    /** The rows' notifications buttons follow the stored notifications. */
    private NotificationsDbHelper.NotificationsObserver mNotificationsObserver = new NotificationsDbHelper.NotificationsObserver() {
        @Override
        public void onChange() {
            // Reuses the session handler, passing nulls because it ignores its arguments, so
            // notification changes get the same UI-thread redraw.
            sessionEventHandler.onEvent(null, null, null, null);
        }
    };

    /**
     * Registered with the events service in onResume and onNewSession; unlike sessionEventHandler
     * it redraws on whatever thread calls it, without posting to the UI thread.
     */
    private EventServiceHandler mEventServiceHandler = new EventServiceHandler() {
        @Override
        public void onUnitStatesChanged() {
            try {
                if (mMonitoringAdapter != null) {
                    mMonitoringAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private View.OnTouchListener searchTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // A release whose x is within the right compound drawable's width plus 60 pixels
                // of the field's right edge counts as a tap on the clear icon; this needs the
                // field to have a right drawable set.
                if (motionEvent.getRawX() >= (mSearchEditText.getRight() - mSearchEditText.getCompoundDrawables()[2].getBounds().width() - 60)) {
                    mSearchEditText.setText("");
                }
            }
            // Returning false lets the field still handle the touch normally, such as taking focus
            // and placing the cursor.
            return false;
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {


        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Filters whichever adapter the list currently shows; the setText("") in
            // updateViewByState also lands here with an empty query, resetting the filter.
            if (mListView != null && mMonitoringAdapter != null && mListView.getAdapter() != null) {
                if (mListView.getAdapter().equals(mMonitoringAdapter)) {
                    mMonitoringAdapter.getFilter().filter(charSequence);
                } else {
                    if (mEditAdapter != null) {
                        mEditAdapter.getFilter().filter(charSequence);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Header button in view mode: drops focus and the keyboard, then starts the edit-mode search.
     */
    private View.OnClickListener eyeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSearchEditText.clearFocus();
            UIUtils.hideSoftKeyboard(getActivity());
            updateViewByState(State.EDIT);
        }
    };

    private View.OnClickListener acceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            mSearchEditText.clearFocus();
            UIUtils.hideSoftKeyboard(getActivity());

            // Sorts each unit into up to two lists: checked ids form the new monitored list;
            // checked ids the session lacks are added, unchecked ids it holds are removed.
            // Example: A checked and absent goes to add, B unchecked and present goes to remove, C
            // checked and present only joins the monitored list.
            Map<Unit, Boolean> unitsStates = mEditAdapter.getUnitsStates();
            List<Long> addUnits = new ArrayList<>();
            List<Long> removeUnits = new ArrayList<>();
            List<Long> currentMonitoringUnits = new ArrayList<>();
            Session session = Session.getInstance();
            for (Map.Entry<Unit, Boolean> entry : unitsStates.entrySet()) {
                Long unitId = entry.getKey().getId();

                if (entry.getValue()) {
                    currentMonitoringUnits.add(unitId);
                }

                if (session.getItem(unitId) == null && entry.getValue()) {
                    //add
                    addUnits.add(unitId);
                } else if (session.getItem(unitId) != null && !entry.getValue()) {
                    //remove
                    removeUnits.add(unitId);
                }
            }

            boolean hasAdd = addUnits.size() > 0,
                    hasRemove = removeUnits.size() > 0;
            // No adds or removes: return to view mode without sending any request.
            if ((!hasAdd && !hasRemove)) {
                updateViewByState(State.VIEW);
            } else {

                showHideProgress(true);

                // One spec per non-empty list: with both, length 2 with add at 0 and remove at 1;
                // with only removes, length 1 and remove lands at index 0 through length - 1.
                UpdateSpec[] dataFlags = new UpdateSpec[(hasAdd ? 1 : 0) + (hasRemove ? 1 : 0)];
                if (hasAdd) {
                    UpdateSpec data_add = new UpdateSpec();
                    data_add.setMode(1);
                    data_add.setType("col");
                    data_add.setData(addUnits);
                    // Added units ask for the flags kept in MemoryCache.unitsUpdateDataFlags.
                    data_add.setFlags(MemoryCache.unitsUpdateDataFlags);
                    dataFlags[0] = data_add;
                }

                if (hasRemove) {
                    UpdateSpec data_remove = new UpdateSpec();
                    data_remove.setMode(2);
                    data_remove.setData(removeUnits);
                    data_remove.setType("col");
                    data_remove.setFlags(-1L);
                    dataFlags[dataFlags.length - 1] = data_remove;
                }

                // The monitored-units property update and the data-flags update are both issued
                // between startBatch and finishBatch, so they go out in the same batch.
                RemoteHttpClient.getInstance().startBatch();
                MonitoringUnitsUtils.updateMonitoringUnitsUsersProperty(currentMonitoringUnits);
                session.updateDataFlags(dataFlags, new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        // mActivity can be null if the fragment has detached before the response;
                        // the UI is then left as it is.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHideProgress(false);
                                    updateViewByState(State.VIEW);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, Throwable throwable) {
                        super.onFailure(errorCode, throwable);
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHideProgress(false);
                                    // On failure the fragment stays in edit mode with the user's
                                    // checks, so they can accept again.
                                    UIUtils.showError(mActivity, getString(R.string.error_saving_units));
                                }
                            });
                        }
                    }
                });

                //executing requests, on finish - set units update property in EventService (to get new data)
                RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // The events service is told to update units only when the batch reports
                        // success, and the call is moved to a worker thread.
                        runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getEventsService() != null) {
                                    getEventsService().setUpdateUnits();
                                }
                            }
                        });
                    }
                });
            }
        }
    };

    @Override
    public void onNewSession() {
        // A new session can arrive while the fragment is detached, when its views must not be
        // rebuilt; the unit-state updates are restarted either way.
        if (isAdded()) {
            updateViewByState(mState);
        }

        if (getEventsService() != null) {
            getEventsService().startUpdatingUnitsStates(mEventServiceHandler, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Waits one second and checks isResumed, so a pause within that second does not leave
        // updates running after onPause stopped them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed() && getEventsService() != null) {
                    getEventsService().startUpdatingUnitsStates(mEventServiceHandler, 0);
                }
            }
        }, 1000);

        // Each listener added here is removed in onPause, keeping registrations paired across
        // resume and pause.
        Session.getInstance().addListener(sessionEventHandler, Session.events.serverUpdated);
        NotificationsDbHelper.getInstance(mActivity).addObserver(mNotificationsObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getEventsService() != null) {
            getEventsService().stopUpdatingUnitsStates();
        }
        //remove listeners from session
        Session.getInstance().removeListener(sessionEventHandler, Session.events.serverUpdated);
        NotificationsDbHelper.getInstance(mActivity).removeObserver(mNotificationsObserver);
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        // Finds and wires every view once; the edit-only bottom buttons and the swipe detector are
        // set up here for both modes.
        View contentView = inflater.inflate(R.layout.fragment_units, container, false);
        eyeOrAcceptButton = (ImageView) contentView.findViewById(R.id.button_near_search);
        mBottomButtons = contentView.findViewById(R.id.bottom_buttons);
        // Bottom buttons act only while mEditAdapter exists, which is between a successful
        // edit-mode search and the return to view mode.
        mBottomButtons.findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEditAdapter != null) {
                    mEditAdapter.selectAll();
                }
            }
        });

        mBottomButtons.findViewById(R.id.deselect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEditAdapter != null) {
                    mEditAdapter.deselect();
                }
            }
        });

        mListView = (ListView) contentView.findViewById(R.id.list);
        // The list shows this view instead when its adapter has no rows, such as when a filter
        // matches nothing.
        mListView.setEmptyView(contentView.findViewById(R.id.empty));

        mProgress = (CircularProgressView) contentView.findViewById(R.id.progress);
        mSearchEditText = (EditText) contentView.findViewById(R.id.search);
        mSearchEditText.addTextChangedListener(searchTextWatcher);
        mSearchEditText.setOnTouchListener(searchTouchListener);
        cancelEditButton = (ImageView) contentView.findViewById(R.id.cancel_edit);
        cancelEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchEditText.clearFocus();
                UIUtils.hideSoftKeyboard(getActivity());
                updateViewByState(State.VIEW);
            }
        });
        // Runs only after the list, search field, header buttons and bottom bar are assigned,
        // since updateViewByState uses them all; mSwipeDetector, set below, is read only later by
        // row clicks.
        updateViewByState(State.VIEW);

        mSwipeDetector = new SwipeDetector(new SwipeDetector.SwipeDetectorListener() {
            @Override
            public void onSwipeLeft(View view) {
                try {
                    closeAllVisibleSwipes(view);
                    ((SwipingLeftLayout) view).toggle(true, true);
                    mMonitoringAdapter.setSwipedItemPosition(mListView.getPositionForView(view));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onSwipeRight(View view) {
                // Closes the swiped row and tells the adapter that no row is open.
                try {
                    ((SwipingLeftLayout) view).toggle(false, true);
                    mMonitoringAdapter.setSwipedItemPosition(UnitsMenuAdapter.SWIPED_ITEM_POSITION_NONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, getActivity());
        // The detector sees every touch on the list; the view-mode click listener asks it whether
        // the gesture was a swipe before acting.
        mListView.setOnTouchListener(mSwipeDetector);

        return contentView;
    }

    /**
     * Closes each visible row except the one passed in, casting every child to SwipingLeftLayout;
     * a failed cast propagates to the caller's catch.
     */
    private void closeAllVisibleSwipes(View that) {
        if (mListView != null) {
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View child = mListView.getChildAt(i);
                if (child != null && child != that) {
                    ((SwipingLeftLayout) child).toggle(false, true);
                }
            }
        }
    }

    /**
     * Does nothing when the fragment is not added. VIEW is applied at once; EDIT only starts a
     * search and shows progress, and its UI is set when results arrive.
     */
    private void updateViewByState(State state) {
        if (isAdded())
        {
            mState = state;
            // Clearing the search text before swapping adapters stops an old query from carrying
            // over to the new list.
            mSearchEditText.setText("");

            if (state.equals(State.VIEW)) {
                setTitle(getResources().getStringArray(R.array.sliding_menu_names)[0]);
                eyeOrAcceptButton.setImageResource(R.drawable.eye);
                eyeOrAcceptButton.setOnClickListener(eyeListener);
                cancelEditButton.setVisibility(View.GONE);
                mBottomButtons.setVisibility(View.GONE);

                List<Unit> localList = Session.getInstance().getItems(Unit.class);
                if (localList != null) {
                    // Collections.sort reorders the list object returned by getItems, by name
                    // ignoring case.
                    Collections.sort(localList, unitNameComparator);
                }
                mMonitoringAdapter = new UnitsMenuAdapter(getActivity(), localList, getEventsService());
                mListView.setAdapter(mMonitoringAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // A gesture the detector took as a swipe must not also open the unit on
                        // the map.
                        if (!mSwipeDetector.isSwipeDetected()) {
                            if (mMonitoringAdapter != null) {
                                //Unit position may be null. That means unit can't be shown on the map
                                if (mMonitoringAdapter.getItem(position).getPosition() != null) {
                                    getAnalytics().onDidTapUnitFromListEvent();
                                    ((MainActivity) mActivity).switchToUnitAtMapAndSecondaryMenu(id, HeaderType.BACK_TITLE_MAP);
                                }
                            }
                            UIUtils.hideSoftKeyboard(getActivity());
                        }
                    }
                });

                // Leaving edit mode drops the edit adapter, so the bottom buttons do nothing until
                // the next search succeeds.
                if (mEditAdapter != null) {
                    mEditAdapter.clear();
                    mEditAdapter = null;
                }
            } else {
                //Get all units
                SearchSpec searchSpec = new SearchSpec();
                // Asks for units whose sys_name matches the wildcard "*", sorted by sys_name, with
                // base and image data flags.
                searchSpec.setItemsType(Item.ItemType.avl_unit);

                searchSpec.setPropName("sys_name");
                searchSpec.setPropValueMask("*");

                searchSpec.setSortType("sys_name");

                showHideProgress(true);

                Session.getInstance().searchItems(
                        searchSpec,
                        1,
                        (Item.dataFlag.base.getValue() | Item.dataFlag.image.getValue()),
                        0,
                        0,
                        new SearchResponseHandler() {
                            @Override
                            public void onSuccessSearch(Item... items) {
                                super.onSuccessSearch(items);
                                final Map<Unit, Boolean> units = new LinkedHashMap<Unit, Boolean>();
                                Session session = Session.getInstance();
                                for (Item item : items) {
                                    if (item instanceof Unit) {
                                        // Each unit starts checked when the session already holds
                                        // it; LinkedHashMap keeps the search's sorted order for
                                        // the edit list.
                                        units.put((Unit) item, session.getItem(item.getId()) != null);
                                    }
                                }
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            showHideProgress(false);
                                            // The edit adapter, title, accept button, cancel
                                            // button and bottom bar are switched only here, once
                                            // results have arrived.
                                            mEditAdapter = new UnitsListEditAdapter(mActivity, units);
                                            mListView.setAdapter(mEditAdapter);

                                            setTitle(getString(R.string.choose_units));

                                            eyeOrAcceptButton.setImageResource(R.drawable.apply);
                                            eyeOrAcceptButton.setOnClickListener(acceptListener);

                                            //cancel edit
                                            cancelEditButton.setVisibility(View.VISIBLE);
                                            mBottomButtons.setVisibility(View.VISIBLE);

                                            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                    //check or uncheck this item
                                                    if (view instanceof Checkable) {
                                                        // Flips both the adapter's stored state and the row
                                                        // view, so the check shows at once without rebinding
                                                        // the list.
                                                        boolean newValue = !((Checkable) view).isChecked();
                                                        mEditAdapter.setItemChecked(position, newValue);
                                                        ((Checkable) view).setChecked(newValue);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, Throwable throwable) {
                                super.onFailure(errorCode, throwable);
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showHideProgress(false);
                                            UIUtils.showError(mActivity, getString(R.string.error_getting_units));
                                            // A failed search falls back to view mode, rebuilding
                                            // the monitored list.
                                            updateViewByState(State.VIEW);
                                        }
                                    });
                                }
                            }
                        }
                );
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the watcher added in setContent.
        mSearchEditText.removeTextChangedListener(searchTextWatcher);
    }

    private void showHideProgress(final boolean show) {
        // Both fades use the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
        // Hiding progress makes the bottom bar visible; paths that end in view mode then call
        // updateViewByState(State.VIEW), which hides it again.
        mBottomButtons.setVisibility(show ? View.GONE : View.VISIBLE);
        mListView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Visibility is set both before the fade and when it ends, so the final
                        // state holds even when the fade is cut short or its alpha does not
                        // change.
                        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgress.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
