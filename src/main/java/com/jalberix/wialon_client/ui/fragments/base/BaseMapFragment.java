/*
 * Declares the map operations that each map engine's subclass implements, covering camera
 * placement, paddings, unit display, timeline events, layers and geofences. The class also takes
 * session callbacks through SessionHandler and gives subclasses one shared Unit field. The methods
 * are grouped here so that callers can drive any engine's map through this single type.
 */
package com.jalberix.wialon_client.ui.fragments.base;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.wialon.item.Unit;

/**
 * A map screen, whatever its map engine: the calls MainActivity hands on to the shown map.
 */
public abstract class BaseMapFragment extends BaseHeaderFragment implements SessionHandler {

    /**
     * Protected, so each engine's subclass reads and sets it directly; nothing in this class
     * assigns it.
     */
    protected Unit mUnit;

    public abstract void setMapPadding(int left, int top, int right, int bottom, boolean updateCamera);

    public abstract void centerMap(double latitude, double longitude);

    public abstract void centerMapWithMarkerPadding(double latitude, double longitude);

    public abstract void centerMapWithCustomPadding(double latitude, double longitude, int left, int top, int right, int bottom);

    public abstract void updateActiveUnit();

    public abstract boolean isCenterOnAllUnitsMode();

    public abstract void centerOnUnit(long unitId);

    public abstract void centerOnUnit(LatLng latLng, boolean needZoomMap);

    public abstract void setMenuButtonVisibility(boolean visible);

    public abstract void clearMapResources();

    /**
     * Same parameters as TimelineMapHelper.addTimelineEvent, whose listener is told whether the
     * event was drawn.
     */
    public abstract void addTimelineEvent(PopupEventEntity entity, int identifier, OnAttachEventListener attachEventListener);

    /**
     * Mirrors TimelineMapHelper.removeTimelineEvent without its camera flag.
     */
    public abstract void removeTimelineEvent(boolean removeAll, int entityHash);

    public abstract void showTimelineEvent();

    public abstract void hideTimelineEvent();

    public abstract void changeTimelineVisibilityStatus(boolean visibilityStatus);

    public abstract void centerOnEvent(PopupEventEntity entity);

    public abstract void initMapLayer(int mapLayer);

    public abstract void changeUnitNamesVisibilityOnMap(boolean isNeedToShowUnitNames);

    public abstract void changeUnitIconsVisibilityOnMap(boolean isNeedToShowUnitIcons);

    public abstract void groupUnitsOnMap(boolean isNeedToGroupUnits);

    public abstract void changeGeofencesVisibility(boolean needToShowGeofences);

    public abstract void drawEvent(Event event);

    public abstract void clearEventsOnMap();
}
