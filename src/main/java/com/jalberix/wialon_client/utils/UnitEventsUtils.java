/*
 * Requests a unit's events from the server's "events/load" call, turns the JSON answer into Event
 * objects, and shapes them for the table and timeline views. Both loaders build a request with
 * detectors and a selector, send it through RemoteHttpClient, and in onSuccess hand each known
 * section of "selector" (trips, lls, and for the timeline also sensors and ignition) to its own
 * extract method. The combined list goes to EventsCallbacks, or an empty list on failure. The
 * Spanned helpers style alternate space-separated words of a formatted string. The timeline
 * helpers turn events into PairTime ranges in milliseconds, bucket them by timelineState, and
 * merge ranges whose gap is at most a step.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.ShortEvent;
import com.jalberix.wialon_client.ui.fragments.unit.UnitEventsFragment;
import com.jalberix.wialon_client.ui.views.timeline.PairTime;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.util.DateTime;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Utils for loading events from server. Work with TripEvents.
 */
public class UnitEventsUtils {

    /**
     * Both loaders call onEventsLoaded once per request, on success or failure, so a receiver can
     * treat every call as the end of a load.
     */
    public interface EventsCallbacks {
        void onEventsLoaded(List<Event> events);
    }
    /**
     * Milliseconds in a fixed 24 hours, 86 400 000; used to step back one day per entry in
     * regroupEvents, to bound a day window, and to turn a millisecond difference into whole days.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Thirty minutes in milliseconds, 1 800 000; the int product is below Integer.MAX_VALUE, so it
     * is exact before widening to long.
     */
    private static final long TIME_STEP = 30 * 60 * 1000;

    /**
     * Sensor type strings that getAvailableShortEvents keeps; the match is exact and
     * case-sensitive. The double-brace form fills an anonymous HashSet subclass once, when the
     * class loads.
     */
    private static final Set<String> AVAILABLE_SENSORS = new HashSet<String>()
    {{
        add("odometer");
        add("mileage");
        add("counter"); //Motohours
        add("digital");
        add("engine operation");
    }};

    /**
     * Filtering VALID sensors. Add here what sensors available to show.
     * @param source source events (sensors)
     * @return list of valid sensors
     */
    public static List<ShortEvent> getAvailableShortEvents(List<ShortEvent> source) {
        // A new list is returned in source order and the source list is left as it is; an empty
        // source gives an empty result.
        List<ShortEvent> result = new ArrayList<>();

        for (ShortEvent event : source) {
            // An event whose type is not one of the five set entries is dropped, including a type
            // that differs only in case.
            if (AVAILABLE_SENSORS.contains(event.getType())) {
                result.add(event);
            }
        }

        return result;
    }

    /**
     * Maps each sensor id to its type, for building the timeline expression and for finding ids by
     * type. A repeated id keeps the type of its last occurrence. Because this is a HashMap, its
     * iteration order, and so the order of ids in createExpr and the id findIdByType returns for a
     * shared type, is not fixed.
     */
    public static Map<Integer, String> getShortEventsIds(List<ShortEvent> shortEvents) {
        Map<Integer, String> result = new HashMap<>();
        for (ShortEvent event : shortEvents) {
            result.put(event.getId(), event.getType());
        }
        return result;
    }

    /**
     * The packed track of a messages/load_packed answer, or null when the answer is empty, not a
     * JSON object or without messages.
     */
    public static String getPackedMessages(String response) {
        try {
            // TextUtils.isEmpty covers both null and the empty string, so neither is parsed and
            // both yield null.
            JsonElement parsed = TextUtils.isEmpty(response) ? null : Session.getInstance().getJsonParser().parse(response);
            // Returns null unless the parsed value is a JSON object with a "messages" key. The
            // getAsString call reads the value as a string, and only JsonParseException is caught
            // here.
            return parsed != null && parsed.isJsonObject() && parsed.getAsJsonObject().has("messages")
                    ? parsed.getAsJsonObject().get("messages").getAsString() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Load events only for table view (NOT TIMELINE)
     * @param unit unit
     * @param ivalFrom from
     * @param ivalTo to
     * @param eventsCallbacks callbacks
     */
    public static void loadEvents(Unit unit, long ivalFrom, long ivalTo,
                                  final EventsCallbacks eventsCallbacks) {
        // The interval bounds go into the request as passed and again into the selector below. The
        // measure comes from MemoryCache.userMeasure, and the language code from the device's
        // default locale, so server-side text follows the device language.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("itemId", unit.getId());
        jsonObject.addProperty("ivalType", 0x01);
        jsonObject.addProperty("timeFrom", ivalFrom);
        jsonObject.addProperty("timeTo", ivalTo);
        jsonObject.addProperty("measure", MemoryCache.userMeasure);
        jsonObject.addProperty("lang", Locale.getDefault().getLanguage());

        JsonObject tripsType = new JsonObject();
        tripsType.addProperty("type", "trips");
        tripsType.addProperty("filter1", 0);

        JsonObject llsType = new JsonObject();
        llsType.addProperty("type", "lls");
        llsType.addProperty("filter1", 0);

        // Only the trips and lls detectors are asked for, each with filter1 0, and onSuccess reads
        // sections with the same two names.
        JsonArray detectors = new JsonArray();
        detectors.add(tripsType);
        detectors.add(llsType);

        jsonObject.add("detectors", detectors);


        // Selector type "*" together with the same time bounds as the request; the detalization
        // number is sent as given.
        JsonObject selector = new JsonObject();
        selector.addProperty("type", "*");
        selector.addProperty("timeFrom", ivalFrom);
        selector.addProperty("timeTo", ivalTo);
        selector.addProperty("detalization", 39);

        jsonObject.add("selector", selector);

        // The result arrives later through the handler, so this method returns before any event is
        // known.
        RemoteHttpClient.getInstance().remoteCall("events/load", jsonObject.toString(),
                new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        List<Event> result = new ArrayList<>();
                        // The callback runs once in every case: an empty response or a missing
                        // selector delivers an empty list.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                // A response that is not JSON throws from the parser; the catch
                                // below then leaves the list empty.
                                JsonElement eventsJson = Session.getInstance().getJsonParser().parse(response);

                                // Each level is checked for presence and type before use, so a
                                // response without a "selector" object yields an empty list rather
                                // than an exception.
                                if (eventsJson != null && eventsJson.isJsonObject() &&
                                        eventsJson.getAsJsonObject().has("selector")) {
                                    if (eventsJson.getAsJsonObject().get("selector").isJsonObject()) {
                                        JsonObject selector = eventsJson.getAsJsonObject()
                                                .get("selector").getAsJsonObject();

                                        if (selector.has("trips") && selector.get("trips").isJsonObject()) {
                                            // Trips are expanded with parking events between them,
                                            // and a trailing parking that starts after ivalTo is
                                            // dropped.
                                            result.addAll(extractTripsEvents(selector.get("trips").getAsJsonObject(), ivalTo, true));
                                        }

                                        if (selector.has("lls") && selector.get("lls").isJsonObject()) {
                                            // With isTimeline false each lls event uses its "from"
                                            // point as both its start and its end, so the table
                                            // shows fuel events as instants.
                                            result.addAll(extractLlsEvents(selector.get("lls").getAsJsonObject(), false));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // An exception in one section stops the later sections, but events
                                // already added stay in result and are still delivered.
                                e.printStackTrace();
                            }
                        }
                        eventsCallbacks.onEventsLoaded(result);
                    }

                    @Override
                    public void onFailure(int errorCode, Throwable throwableError) {
                        // A failed call gives an empty list just like a response with no events,
                        // so the receiver cannot tell the two apart.
                        eventsCallbacks.onEventsLoaded(new ArrayList<Event>());
                    }
                });
    }

    /**
     * Builds the selector expression from the three fixed types plus one sensors[id] term per map
     * entry, all joined by "|". For ids {5, 7} it gives
     * "trips|lls|ignition|(sensors[5]|sensors[7])", with the two ids in the map's iteration order;
     * for an empty map it gives "trips|lls|ignition".
     */
    private static String createExpr(Map<Integer, String> ids) {
        StringBuilder result = new StringBuilder("trips|lls|ignition");

        // The opening parenthesis and the closing one below are both guarded by the entry count,
        // so the brackets are always balanced and never empty.
        if (ids.size() > 0) {
            result.append("|(");
        }

        // Copies the entries into an array so the loop can index them and tell when it is at the
        // last one.
        Map.Entry<Integer, String>[] eventsNames = ids.entrySet()
                .toArray(new Map.Entry[ids.size()]);

        for (int i = 0; i < eventsNames.length; i++) {
            // String.format uses the default locale for %d.
            result.append(String.format("sensors[%d]", eventsNames[i].getKey()));

            // A separator goes after every term except the last, so the group never ends with "|".
            if ((i + 1) != eventsNames.length) {
                result.append("|");
            }
        }

        if (eventsNames.length > 0) {
            result.append(")");
        }

        return result.toString();
    }


    /**
     * Load events for TIMELINE View
     * @param unit unit
     * @param ivalFrom from
     * @param ivalTo to
     * @param shortEvents short events
     * @param eventsCallbacks callbacks
     */
    public static void loadTimelineEvents(final Context context, Unit unit, long ivalFrom, long ivalTo,
                                          final List<ShortEvent> shortEvents,
                                          final EventsCallbacks eventsCallbacks) {
        // The same request body as the table loader, but with a different interval type number and
        // four detectors instead of two.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("itemId", unit.getId());
        jsonObject.addProperty("ivalType", 0x04);
        jsonObject.addProperty("timeFrom", ivalFrom);
        jsonObject.addProperty("timeTo", ivalTo);
        jsonObject.addProperty("measure", MemoryCache.userMeasure);
        jsonObject.addProperty("lang", Locale.getDefault().getLanguage());


        JsonObject tripsType = new JsonObject();
        tripsType.addProperty("type", "trips");
        tripsType.addProperty("filter1", 0);

        JsonObject llsType = new JsonObject();
        llsType.addProperty("type", "lls");
        llsType.addProperty("filter1", 0);

        // The sensors and ignition detectors add sections that onSuccess hands to
        // extractSensorsEvents and extractIgnitionEvents.
        JsonObject sensorsType = new JsonObject();
        sensorsType.addProperty("type", "sensors");
        sensorsType.addProperty("filter1", 0);


        JsonObject ignitionType = new JsonObject();
        ignitionType.addProperty("type", "ignition");
        ignitionType.addProperty("filter1", 0);


        JsonArray detectors = new JsonArray();
        detectors.add(tripsType);
        detectors.add(llsType);
        detectors.add(sensorsType);
        detectors.add(ignitionType);


        jsonObject.add("detectors", detectors);


        JsonObject selector = new JsonObject();
        // The expression lists only the sensor ids in shortEvents, so the caller's list decides
        // which sensors the server reports.
        String expr = createExpr(getShortEventsIds(shortEvents));
        selector.addProperty("expr", expr);
        selector.addProperty("timeFrom", ivalFrom);
        selector.addProperty("timeTo", ivalTo);
        selector.addProperty("detalization", 39);
        jsonObject.add("selector", selector);

        RemoteHttpClient.getInstance().remoteCall("events/load", jsonObject.toString(),
                new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // The id-to-type map is rebuilt from the same captured list when the
                        // response arrives, so sensor ids can be matched to types by string key.
                        Map<Integer, String> sensorIdsAndTypes = getShortEventsIds(shortEvents);
                        List<Event> result = new ArrayList<>();
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JsonElement eventsJson = Session.getInstance().getJsonParser().parse(response);

                                if (eventsJson != null && eventsJson.isJsonObject() &&
                                        eventsJson.getAsJsonObject().has("selector")) {
                                    if (eventsJson.getAsJsonObject().get("selector").isJsonObject()) {
                                        JsonObject selector = eventsJson.getAsJsonObject()
                                                .get("selector").getAsJsonObject();

                                        if (selector.has("trips") && selector.get("trips").isJsonObject()) {
                                            // Timeline trips get no parking events and each is
                                            // tagged ST_TRIP.
                                            result.addAll(extractTimelineTripsEvents(selector.get("trips").getAsJsonObject(), ivalTo));
                                        }

                                        if (selector.has("lls") && selector.get("lls").isJsonObject()) {
                                            // With isTimeline true lls events keep their real "to"
                                            // point, giving them a span on the timeline.
                                            result.addAll(extractLlsEvents(selector.get("lls").getAsJsonObject(), true));
                                        }

                                        if (selector.has("sensors") && selector.get("sensors").isJsonObject()) {
                                            // The sensor ids, types and metric units let each
                                            // sensor's value be formatted by its type.
                                            result.addAll(extractSensorsEvents(context, selector.get("sensors").getAsJsonObject(), sensorIdsAndTypes, shortEvents));
                                        }

                                        if (selector.has("ignition") && selector.get("ignition").isJsonObject()) {
                                            // Ignition sections get the same duration or
                                            // server-text formatting as sensors, without the
                                            // odometer case.
                                            result.addAll(extractIgnitionEvents(context, selector.get("ignition").getAsJsonObject(), sensorIdsAndTypes));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Sections are appended in a fixed order (trips, lls, sensors, ignition),
                        // and the timeline grouping later regroups them by state.
                        eventsCallbacks.onEventsLoaded(result);
                    }

                    @Override
                    public void onFailure(int errorCode, Throwable throwableError) {
                        eventsCallbacks.onEventsLoaded(new ArrayList<Event>());
                    }
                });
    }

    /**
     * Each key of the sensors object is read as a sensor id and each value as an array of
     * intervals. Only elements that are objects with a "format" object become events. Each event
     * gets state 999, "from" and "to" points read by Gson, and timelineState set to the numeric
     * id, so the timeline later keeps each sensor in its own row.
     */
    private static List<Event> extractSensorsEvents(Context context, JsonObject sensorsObject,
                                                   Map<Integer, String> sensorIdsAndTypes,
                                                   List<ShortEvent> shortEvents) {
        List<Event> result = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : sensorsObject.entrySet()) {
            JsonElement jsonElement = entry.getValue();

            if (jsonElement.isJsonArray()) {
                for (int i = 0; i < jsonElement.getAsJsonArray().size(); i++) {
                    JsonElement element = jsonElement.getAsJsonArray().get(i);

                    if (element.isJsonObject()) {
                        if (element.getAsJsonObject().has("format") &&
                                element.getAsJsonObject().get("format").isJsonObject()) {

                            // One TypeToken type is reused for reading both endpoint points of
                            // this element.
                            Type pointType = new TypeToken<Event.Point>(){}.getType();
                            Event sensorsEvent = new Event(999, (Event.Point) Session.getInstance().getGson().
                                    fromJson(element.getAsJsonObject().get("from"), pointType),
                                    (Event.Point) Session.getInstance().getGson().
                                            fromJson(element.getAsJsonObject().get("to"), pointType));
                            // timelineState here holds the sensor id, not one of the ST_
                            // constants; Integer.parseInt throws on a non-numeric key, which ends
                            // the whole onSuccess parse through its catch.
                            sensorsEvent.timelineState = Integer.parseInt(entry.getKey());

                            //ODOMETER CHECKING
                            if (entry.getKey().equals(findIdByType(sensorIdsAndTypes, "odometer")) &&
                                    element.getAsJsonObject().has("summary")) {

                                // The unit is taken from the first ShortEvent of type odometer, or
                                // an empty string if there is none.
                                String metricType = getMetricType(shortEvents, "odometer");

                                // The summary is printed with two decimals in the default locale,
                                // so 1234.5 with unit "km" gives "1234.50 km", or "1234,50 km"
                                // where the locale uses a decimal comma.
                                String value = String.format("%.2f %s",
                                        element.getAsJsonObject().get("summary").getAsFloat(),
                                        metricType);
                                sensorsEvent.setFormattedValue(value);
                            } else {
                                //ENGINE OPERATION OR MOTOHOURS CHECKING
                                if (entry.getKey().equals(findIdByType(sensorIdsAndTypes,
                                        "engine operation")) || entry.getKey().equals(findIdByType(
                                        sensorIdsAndTypes, "counter"))) {

                                    // The point times are in seconds, as the *1000L conversions
                                    // elsewhere show. Math.abs keeps the duration positive if the
                                    // points are reversed: from.t 1000 and to.t 4600 give 3600
                                    // seconds.
                                    long durationInSeconds = Math.abs(sensorsEvent.to.t - sensorsEvent.from.t);
                                    sensorsEvent.setFormattedValue(TimeUtils.getFormattedDuration(context, durationInSeconds));
                                } else { // Default value

                                    // Any other sensor shows the server's formatted "value";
                                    // without one the event is still added below, with no
                                    // formatted value set.
                                    if(element.getAsJsonObject().get("format").
                                            getAsJsonObject().has("value")) {
                                        sensorsEvent.setFormattedValue(element.getAsJsonObject().
                                                get("format").getAsJsonObject().get("value").getAsString());
                                    }
                                }
                            }
                            result.add(sensorsEvent);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * The first ShortEvent whose type equals the given type wins; when none matches an empty
     * string is returned, and the odometer text then ends with the number and a space.
     */
    private static String getMetricType(List<ShortEvent> shortEvents, String type){
        for (ShortEvent shortEvent : shortEvents){
            if (shortEvent.getType().equals(type)){
                return shortEvent.getMetricType();
            }
        }
        return "";
    }


    /**
     * Returns the id as a string so it can be compared with JSON object keys: id 12 matches the
     * key "12". If several ids share the type, only the one the HashMap iterates to first is
     * returned and gets the special formatting.
     */
    private static String findIdByType(Map<Integer, String> sensorIdsAndTypes, String type) {
        for (Map.Entry<Integer, String> entry : sensorIdsAndTypes.entrySet()) {
            if (entry.getValue().equals(type)) {
                return entry.getKey().toString();
            }
        }
        return "";
    }

    /**
     * Reads each array in the trips object as a list of Event with Gson. Before the first trip of
     * each array it adds a parking event built from that trip's start point. With addParking each
     * trip is followed by a parking event from its end to the next trip's start, and the last such
     * parking has no end point set.
     */
    private static List<Event> extractTripsEvents(JsonObject tripsObject, long ivalTo, boolean addParking) {
        List<Event> result = new ArrayList<>();
        Type listType = new TypeToken<List<Event>>(){}.getType();

        for (Map.Entry<String, JsonElement> entry : tripsObject.entrySet()) {
            if (entry.getValue().isJsonArray()) {
                List<Event> events = Session.getInstance().getGson().
                        fromJson(entry.getValue().getAsJsonArray(), listType);

                for (int i = 0; i < events.size(); i++) {
                    if (i == 0) {
                        // This leading parking is added whether or not addParking is set, so even
                        // the plain output starts each array with a parking event.
                        Event event = new Event(Event.STATE_PARKING);
                        event.initPoints(events.get(0).from);
                        result.add(event);
                    }

                    if (addParking) {
                        Event parking = new Event(Event.STATE_PARKING);
                        parking.setFrom(events.get(i).to);
                        // Only a trip that has a successor gives its parking an end; the last
                        // trip's parking keeps its "to" unset.
                        if ((events.size() - 1) > i) {
                            parking.setTo(events.get(i + 1).from);
                        }

                        result.add(events.get(i));
                        result.add(parking);
                    } else {
                        result.add(events.get(i));
                    }

                    // Checked after every step, so a tail event that starts after ivalTo is
                    // removed at once. from.t is compared with ivalTo directly, so both must be in
                    // the same unit. With trips A 100–200 and B 300–400 and ivalTo 350, the
                    // parking starting at 400 is dropped, giving a leading parking, then A, a
                    // parking 200–300, and B.
                    if (result.size() > 0) {
                        Event lastParkingEvent = result.get(result.size() - 1);
                        if (lastParkingEvent.from.t > ivalTo) {
                            result.remove(lastParkingEvent);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Unlike extractTripsEvents, this adds no parking events and drops nothing by time. Every trip
     * in every array is passed through and tagged ST_TRIP, so all trips share one timeline row.
     */
    private static List<Event> extractTimelineTripsEvents(JsonObject tripsObject, long ivalTo) {
        List<Event> result = new ArrayList<>();
        Type listType = new TypeToken<List<Event>>(){}.getType();

        for (Map.Entry<String, JsonElement> entry : tripsObject.entrySet()) {
            if (entry.getValue().isJsonArray()) {
                List<Event> events = Session.getInstance().getGson().
                        fromJson(entry.getValue().getAsJsonArray(), listType);

                for (int i = 0; i < events.size(); i++) {
                    Event ev = events.get(i);
                    ev.timelineState = Event.ST_TRIP;
                    result.add(ev);
                }
            }
        }

        return result;
    }

    /**
     * Works like extractSensorsEvents without the odometer case. Each key is taken as a sensor id
     * and stored in timelineState, and only object elements with a "format" object become
     * state-999 events.
     */
    private static List<Event> extractIgnitionEvents(Context context, JsonObject ignitionObject,
                                                     Map<Integer, String> sensorIdsAndTypes) {
        List<Event> result = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : ignitionObject.entrySet()) {
            JsonElement jsonElement = entry.getValue();

            if (jsonElement.isJsonArray()) {
                for (int i = 0; i < jsonElement.getAsJsonArray().size(); i++) {
                    JsonElement element = jsonElement.getAsJsonArray().get(i);

                    if (element.isJsonObject()) {
                        if (element.getAsJsonObject().has("format") &&
                                element.getAsJsonObject().get("format").isJsonObject()) {

                            Type pointType = new TypeToken<Event.Point>(){}.getType();
                            Event ignitionEvent = new Event(999, (Event.Point) Session.getInstance().getGson().
                                    fromJson(element.getAsJsonObject().get("from"), pointType),
                                    (Event.Point) Session.getInstance().getGson().
                                            fromJson(element.getAsJsonObject().get("to"), pointType));
                            // A non-numeric key throws NumberFormatException here, which stops the
                            // caller's parse of the remaining sections.
                            ignitionEvent.timelineState = Integer.parseInt(entry.getKey());

                            //ENGINE OPERATION OR MOTOHOURS CHECKING
                            if (entry.getKey().equals(findIdByType(sensorIdsAndTypes,
                                    "engine operation")) || entry.getKey().equals(findIdByType(
                                    sensorIdsAndTypes, "counter"))) {

                                // The duration is the absolute difference of the point times in
                                // seconds, formatted through TimeUtils with the context.
                                long durationInSeconds = Math.abs(ignitionEvent.to.t - ignitionEvent.from.t);
                                ignitionEvent.setFormattedValue(TimeUtils.getFormattedDuration(context, durationInSeconds));
                            } else { // Default value

                                // Without a "value" in format the event is still added, but
                                // carries no formatted value.
                                if(element.getAsJsonObject().get("format").
                                        getAsJsonObject().has("value")) {
                                    ignitionEvent.setFormattedValue(element.getAsJsonObject().
                                            get("format").getAsJsonObject().get("value").getAsString());
                                }
                            }
                            result.add(ignitionEvent);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Load events from lls packet to TripEvents
     * @param llsObject lls packet
     * @return events
     */
    private static List<Event> extractLlsEvents(JsonObject llsObject, boolean isTimeline) {
        // An element becomes an event only if "filled" is a primitive and "format" is an object.
        // Elements missing either are skipped silently.
        List<Event> result = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : llsObject.entrySet()) {
            JsonElement jsonElement = entry.getValue();

            if (jsonElement.isJsonArray()) {
                for (int i = 0; i < jsonElement.getAsJsonArray().size(); i++) {
                    JsonElement element = jsonElement.getAsJsonArray().get(i);

                    if (element.isJsonObject()) {
                        if (element.getAsJsonObject().has("filled") &&
                                element.getAsJsonObject().get("filled").isJsonPrimitive()) {

                            if (element.getAsJsonObject().has("format") &&
                                    element.getAsJsonObject().get("format").isJsonObject()) {

                                Type pointType = new TypeToken<Event.Point>(){}.getType();

                                // The sign of "filled" decides the kind: -12.5 is a theft, while 0
                                // or more counts as a fill-up. A string primitive that is not
                                // numeric throws here.
                                boolean isFillUp = element.getAsJsonObject().get("filled")
                                        .getAsDouble() >= 0;

                                // If format lacks the matching "filled" or "theft" key, the event
                                // carries an empty formatted value rather than none.
                                String formattedValue = "";

                                if (isFillUp && element.getAsJsonObject().get("format").
                                        getAsJsonObject().has("filled")) {
                                    formattedValue = element.getAsJsonObject().get("format").
                                            getAsJsonObject().get("filled").getAsString();
                                } else if (!isFillUp && element.getAsJsonObject().get("format").
                                        getAsJsonObject().has("theft")) {
                                    formattedValue = element.getAsJsonObject().get("format").
                                            getAsJsonObject().get("theft").getAsString();
                                }

                                // The end point is read from "to" only for the timeline. The table
                                // passes "from" twice, making the event a single moment.
                                Event fillUpEvent = new Event(Event.STATE_LLS, (Event.Point) Session.getInstance().getGson().
                                        fromJson(element.getAsJsonObject().get("from"), pointType),
                                        (Event.Point) Session.getInstance().getGson().
                                                fromJson(element.getAsJsonObject().get(isTimeline ? "to" : "from"), pointType),
                                        formattedValue, isFillUp);
                                // Fill-ups and thefts get different timeline states, so the
                                // grouping puts them in separate rows.
                                fillUpEvent.timelineState = isFillUp ? Event.ST_FILLED : Event.ST_THEFT;
                                result.add(fillUpEvent);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public static Spanned getFormattedEventTime(long fromTime, DateFormat timeFormat, int mMetricColor,
                                                int bigTextSizeDp, int smallTextSizeDp) {
        // The timestamp is shifted to user time through DateTime, formatted, trimmed and split on
        // single spaces. Two spaces in a row yield an empty part, which still takes an index and
        // swaps the big and small styling of every later word.
        String[] timeParts = timeFormat.format(DateTime.userTime(fromTime).getTime()).trim().split(" ");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < timeParts.length; i++) {
            // Even-index parts are the values, in large text with a space before each one but the
            // first. Odd-index parts are the units, small and coloured and appended with no space.
            // "5 h 3 min" renders as "5h 3min".
            if (i % 2 == 0) {
                SpannableString spannableString = new SpannableString(timeParts[i].trim());
                if(i != 0) {
                    stringBuilder.append(" ");
                }
                spannableString.setSpan(new AbsoluteSizeSpan(bigTextSizeDp, true), 0, spannableString.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                stringBuilder.append(spannableString);
            } else {
                SpannableString spannableString = new SpannableString(timeParts[i].trim());
                spannableString.setSpan(new AbsoluteSizeSpan(smallTextSizeDp, true), 0,
                        spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(mMetricColor), 0,
                        spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableString);

            }
        }

        return stringBuilder;
    }

    public static Spanned getFormattedEventTime(long fromTime, DateFormat timeFormat, int mMetricColor) {
        // Uses the event fragment's standard big and small sizes.
        return getFormattedEventTime(fromTime, timeFormat, mMetricColor, UnitEventsFragment.EVENT_TEXT_BIG, UnitEventsFragment.EVENT_TEXT_SMALL);
    }

    public static Spanned getFormattedEventDate(long fromTime, int mMetricColor) {
        // The same value-unit styling applied to TimeUtils' date text for the timestamp.
        String[] timeParts = TimeUtils.getFormattedEventDate(fromTime).trim().split(" ");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < timeParts.length; i++) {
            if (i % 2 == 0) {
                SpannableString spannableString = new SpannableString(timeParts[i].trim());
                if(i != 0) {
                    stringBuilder.append(" ");
                }
                spannableString.setSpan(new AbsoluteSizeSpan(UnitEventsFragment.EVENT_TEXT_BIG, true), 0, spannableString.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                stringBuilder.append(spannableString);
            } else {
                SpannableString spannableString = new SpannableString(timeParts[i].trim());
                spannableString.setSpan(new AbsoluteSizeSpan(UnitEventsFragment.EVENT_TEXT_SMALL, true), 0,
                        spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(mMetricColor), 0,
                        spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableString);

            }
        }

        return stringBuilder;
    }

    public static Spanned getFormattedEventDuration(long time, String[] intervalPhrases, int mMetricColor) {
        // The duration text is split without a trim first, so a leading space would give an empty
        // first part and reverse the styling.
        String[] timeParts = TimeUtils.getFormattedDuration(intervalPhrases, time).split(" ");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < timeParts.length; i++) {
            if (i % 2 == 0) {
                SpannableString spannableString = new SpannableString(timeParts[i].trim());
                if(i != 0) {
                    stringBuilder.append(" ");
                }
                spannableString.setSpan(new AbsoluteSizeSpan(UnitEventsFragment.EVENT_TEXT_BIG, true), 0, spannableString.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                stringBuilder.append(spannableString);
            } else {
                SpannableString spannableString = new SpannableString(timeParts[i].trim());
                spannableString.setSpan(new AbsoluteSizeSpan(UnitEventsFragment.EVENT_TEXT_SMALL, true), 0,
                        spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(mMetricColor), 0,
                        spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableString);

            }
        }
        return stringBuilder;
    }

    public static Spanned getFormattedEventSpeed(String speedWithMetric, int mMetricColor) {
        // "60 km/h" becomes a large "60" followed directly by a small coloured "km/h".
        String [] parts = speedWithMetric.split(" ");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i % 2 == 0) {
                SpannableString spannableString = new SpannableString(parts[i].trim());
                if(i != 0) {
                    stringBuilder.append(" ");
                }
                spannableString.setSpan(new AbsoluteSizeSpan(UnitEventsFragment.EVENT_TEXT_BIG, true), 0, spannableString.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                stringBuilder.append(spannableString);
            } else {
                SpannableString spannableString = new SpannableString(parts[i].trim());
                spannableString.setSpan(new AbsoluteSizeSpan(UnitEventsFragment.EVENT_TEXT_SMALL, true), 0,
                        spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(mMetricColor), 0,
                        spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableString);

            }
        }

        return stringBuilder;
    }

    public static Spanned getFormattedEventDistance(String distanceWithMetric, int mMetricColor) {
        // Styled the same way as speed: numbers large, units small and coloured.
        String [] parts = distanceWithMetric.split(" ");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i % 2 == 0) {
                SpannableString spannableString = new SpannableString(parts[i].trim());
                if(i != 0) {
                    stringBuilder.append(" ");
                }
                spannableString.setSpan(new AbsoluteSizeSpan(UnitEventsFragment.EVENT_TEXT_BIG, true), 0, spannableString.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                stringBuilder.append(spannableString);
            } else {
                SpannableString spannableString = new SpannableString(parts[i].trim());
                spannableString.setSpan(new AbsoluteSizeSpan(UnitEventsFragment.EVENT_TEXT_SMALL, true), 0,
                        spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(mMetricColor), 0,
                        spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableString);

            }
        }

        return stringBuilder;
    }

    public static Spanned getFormattedEventLls(String llsWithMetric, int mMetricColor) {
        // Fuel text gets the same value-unit styling as speed and distance.
        String [] parts = llsWithMetric.split(" ");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i % 2 == 0) {
                SpannableString spannableString = new SpannableString(parts[i].trim());
                if(i != 0) {
                    stringBuilder.append(" ");
                }
                spannableString.setSpan(new AbsoluteSizeSpan(UnitEventsFragment.EVENT_TEXT_BIG, true), 0, spannableString.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                stringBuilder.append(spannableString);
            } else {
                SpannableString spannableString = new SpannableString(parts[i].trim());
                spannableString.setSpan(new AbsoluteSizeSpan(UnitEventsFragment.EVENT_TEXT_SMALL, true), 0,
                        spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(mMetricColor), 0,
                        spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableString);

            }
        }

        return stringBuilder;
    }

    /**
     * Replaces each day's pair list in the caller's map with its grouped form. Each day's pairs
     * are clipped to that day by toStatePairs, then merged with group without sorting. from moves
     * back one DAY per entry, so the map must iterate from the day at from backwards, one day per
     * entry.
     */
    public static void regroupEvents(Map<Integer, List<PairTime>> dayPairs, long from, long stepInMills) {
        for (Map.Entry<Integer, List<PairTime>> entry : dayPairs.entrySet()) {
            Map<Integer, List<PairTime>> statePairs = toStatePairs(entry.getValue(), from);
            // needSort is false, so the merge relies on toStatePairs keeping each state's pairs in
            // their input order by start.
            entry.setValue(group(statePairs, from, stepInMills, false));
            from -= DAY;
        }
    }

    private static Map<Integer, List<PairTime>> toStatePairs(List<PairTime> pairs, long fromD) {
        // A TreeMap keeps the states in ascending order, so grouped rows come out in a fixed
        // order, unlike the HashMap used by groupPairsByEventState.
        Map<Integer, List<PairTime>> statePairs = new TreeMap<>();
        long startD = fromD;
        // The day window runs from fromD to TimeUtils' end of that day, both in milliseconds.
        long endD = TimeUtils.getEndOfDayMills(fromD);

        for (PairTime pair : pairs) {
            // The whole pair is filed under its first event's state, and a pair with no events
            // throws here.
            int state = pair.events.get(0).timelineState;
            if (!statePairs.containsKey(state)) {
                statePairs.put(state, new ArrayList<PairTime>());
            }
            List<PairTime> list = statePairs.get(state);
            for (Event event : pair.events) {
                List<Event> events = new ArrayList<>();
                events.add(event);
                // Each event becomes its own one-event PairTime in milliseconds, clipped to the
                // day window. An event from 23:00 of the day before to 01:00 gives 00:00–01:00.
                long from = event.from.t * 1000L;
                long to = event.to.t * 1000L;
                PairTime pairTime = new PairTime(from < startD ? startD : from, to > endD ? endD : to, events);
                list.add(pairTime);

            }
        }
        return statePairs;
    }

    public static List<PairTime> generateTimelineItems(List<Event> events, long from, long to, long stepInMills) {
        // Builds one clipped range per event, then groups them by state and merges them by time
        // with sorting on.
        List<PairTime> ungroupedItems = generateUngroupedItems(events, from, to);
        return groupPairTimeByTime(ungroupedItems, from, stepInMills);
    }


    private static List<PairTime> groupPairTimeByTime(List<PairTime> ungrouped, long from, long stepInMills) {
        // Pairs are bucketed by timelineState so each timeline row is merged on its own.
        Map<Integer, List<PairTime>> statePairs = groupPairsByEventState(ungrouped);
        return group(statePairs, from, stepInMills, true);
    }

    /**
     * Group pairs by state, then sort it and then group if needed
     *
     * @param statePairs statepairs time
     * @return         grouped pairs by state and time
     */
    private static List<PairTime> group(Map<Integer, List<PairTime>> statePairs, long from, long stepInMills, boolean needSort) {
        // The output holds all states' merged ranges, one state after another, each state in time
        // order.
        List<PairTime> grouped = new ArrayList<>();
        for (Map.Entry<Integer, List<PairTime>> entry : statePairs.entrySet()) {
            List<PairTime> pairs = entry.getValue();
            if (needSort) {
                // Sorting happens in place on the list inside the map, so the caller's buckets are
                // reordered too.
                sortPairsByStartTime(pairs);
            }
            if (!pairs.isEmpty()) {
                PairTime pairTime = pairs.get(0);
                // from is in milliseconds. It is reduced to seconds for TimeUtils, then turned
                // back into the millisecond start of its day.
                long startOfDay = TimeUtils.getStartOfDaySeconds(from / 1000L) * 1000L;
                // Only the first pair is checked and removed if it starts before that day; any
                // later pair that also starts earlier is kept.
                if (pairTime.start < startOfDay) {
                    pairs.remove(0);
                }
            }

            if (!pairs.isEmpty()) {

                List<Event> events = new ArrayList<>();
                if (pairs.size() > 1) {
                    events.add(pairs.get(0).events.get(0));
                    long minStart = pairs.get(0).start;
                    long lastEnd = pairs.get(0).end;
                    for (int i = 1; i < pairs.size(); i++) {
                        PairTime currentPair = pairs.get(i);
                        // Pairs merge while the gap from the last merged end to the next start is
                        // at most stepInMills, and overlaps count as a zero or negative gap. With
                        // a 30-minute step, 10:00–10:20, 10:40–11:00 and 12:00–12:10 become
                        // 10:00–11:00 holding two events, and 12:00–12:10.
                        if (currentPair.start - lastEnd <= stepInMills) {
                            // A merged range stores only the first event of each pair it absorbs.
                            events.add(currentPair.events.get(0));
                            lastEnd = currentPair.end;
                        } else {
                            // The run that just ended is closed, and a new run starts from the
                            // current pair with a fresh events list.
                            long[] time = correctTimeIfNeeded(minStart, lastEnd, TimeUtils.getStartOfDay(new Date(minStart)).getTime(), stepInMills);
                            PairTime pairTime = new PairTime(time[0], time[1], events);
                            grouped.add(pairTime);
                            minStart = currentPair.start;
                            lastEnd = currentPair.end;
                            events = new ArrayList<>();
                            events.add(currentPair.events.get(0));
                        }
                    }
                    // The final run is never closed inside the loop, so it is added here.
                    long[] time = correctTimeIfNeeded(minStart, lastEnd, TimeUtils.getStartOfDay(new Date(minStart)).getTime(), stepInMills);
                    PairTime pairTime = new PairTime(time[0], time[1], events);
                    grouped.add(pairTime);
                } else {
                    // A lone pair keeps its whole events list instead of only the first event.
                    PairTime pairTime = pairs.get(0);
                    long[] time = correctTimeIfNeeded(pairTime.start, pairTime.end, TimeUtils.getStartOfDay(new Date(pairTime.start)).getTime(), stepInMills);
                    PairTime singlePair = new PairTime(time[0], time[1], pairTime.events);
                    grouped.add(singlePair);
                }
            }
        }

        return grouped;
    }

    /**
     * Returns the pair's start and end time unchanged
     *
     * @param sourceTimeStart pair start of time
     * @param sourceTimeEnd         pair end of time
     * @param prevEnd            previous
     * @param stepInMills        step in ms
     * @return start and end time
     */
    private static long[] correctTimeIfNeeded(long sourceTimeStart, long sourceTimeEnd, long prevEnd, long stepInMills) {
        // A fresh two-element array is built per call holding the start and end as given; prevEnd
        // and stepInMills do not change the result.
        long[] result = new long[2];

        result[0] = sourceTimeStart;

        result[1] = sourceTimeEnd;

        return result;
    }

    private static void sortPairsByStartTime(List<PairTime> pairs) {
        // Long.compare avoids the overflow a subtraction of two long times could cause, and
        // Collections.sort is stable, so pairs with equal starts keep their order.
        Collections.sort(pairs, new Comparator<PairTime>() {
            @Override
            public int compare(PairTime lhs, PairTime rhs) {
                return Long.compare(lhs.start, rhs.start);
            }
        });
    }

    /**
     * Group pairTime by event state
     *
     * @param pairs pairTime pairs
     * @return grouped pairTime pairs by states
     */
    private static Map<Integer, List<PairTime>> groupPairsByEventState(List<PairTime> pairs) {
        // Keyed by the first event's timelineState; a HashMap gives no fixed order of states in
        // the grouped output.
        Map<Integer, List<PairTime>> result = new HashMap<>();

        for (PairTime pair : pairs) {
            int state = pair.events.get(0).timelineState;
            if (!result.containsKey(state)) {
                result.put(state, new ArrayList<PairTime>());
            }
            result.get(state).add(pair);
        }

        return result;
    }


    private static List<List<PairTime>> groupPairTimeByDays(List<PairTime> ungrouped) {
        // Buckets pairs by the day their start falls on, with the days in ascending order; a pair
        // spanning midnight stays whole in its start day's list.
        List<List<PairTime>> grouped = new ArrayList<>();
        List<Long> days = findDays(ungrouped);
        Collections.sort(days);

        for (int i = 0; i < days.size(); i++) {
            grouped.add(getTimePairsByDay(ungrouped, days.get(i), i));
        }

        return grouped;
    }

    private static List<PairTime> getTimePairsByDay(List<PairTime> source, long day, int dayPos) {
        // The day is the half-open interval [day, day + DAY), so a pair starting exactly at the
        // next midnight goes to the next day.
        long nextDay = day + DAY;

        List<PairTime> pairs = new ArrayList<>();
        for(PairTime pair : source) {
            if (pair.start >= day && pair.start < nextDay) {
                pairs.add(pair);
            }
        }

        return pairs;
    }

    private static List<Long> findDays(List<PairTime> pairs) {
        List<Long> result = new ArrayList<>();
        for (PairTime pair : pairs) {
            // Calendar.getInstance uses the device default time zone, so day boundaries here
            // follow the device, not DateTime's zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(pair.start);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long dayStart = calendar.getTimeInMillis();

            // The list's contains keeps each day once; the work grows with the square of the pair
            // count.
            if (!result.contains(dayStart)) {
                result.add(dayStart);
            }
        }

        return result;
    }

    /**
     * Generate ungrouped PairTime
     *
     * @param events source events
     * @return        ungrouped pairs
     */
    private static List<PairTime> generateUngroupedItems(List<Event> events, long from, long to) {
        // Events within one day keep their own times in milliseconds and are not clipped. Events
        // crossing a day boundary are clipped to the window [from, to].
        List<PairTime> pairs = new ArrayList<>();
        for (Event event : events) {
            // getDaysBetween counts calendar days in DateTime's zone, so 23:30 to 00:15 of the
            // next day counts as 1 and goes to the clipping branch.
            int daysNumber = getDaysBetween(new Date(event.from.t * 1000L), new Date(event.to.t * 1000L));
            List<Event> pairEvents = new ArrayList<>();
            if (daysNumber == 0) {
                pairEvents.add(event);
                pairs.add(new PairTime(event.from.t * 1000L, event.to.t * 1000L, pairEvents));
            } else {
                // The comparison is done in seconds, with from divided by 1000. With from at 86
                // 400 000 ms and from.t at 80 000 s, the start becomes 86 400 000.
                long startTime = event.from.t < from / 1000L ? from : event.from.t * 1000L;
                long endTime = event.to.t > to / 1000L ? to : event.to.t * 1000L;
                pairEvents.add(event);
                pairs.add(new PairTime(startTime, endTime, pairEvents));
            }
        }
        return pairs;
    }

    /**
     * Generate several pair times by one event if it happened in several days
     *
     * @param event      event
     * @param daysNumber days number
     * @return pairs of time
     */
    private static List<PairTime> getSeveralPairTimes(Event event, int daysNumber) {
        // Gives daysNumber + 1 pieces, each with the same event alone in its own list; the first
        // and last pieces take one endpoint of the event.
        List<PairTime> pairTimes = new ArrayList<>();
        for (int i = 0; i <= daysNumber; i++) {
            if (i == 0) {
                // Calendar.getInstance uses the device default zone, unlike getDaysBetween, which
                // uses DateTime's zone.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(event.from.t * 1000L));
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                List<Event> pairEvents = new ArrayList<>();
                pairEvents.add(event);
                PairTime pair = new PairTime(event.from.t, cal.getTimeInMillis(), pairEvents);
                pairTimes.add(pair);
            } else if (i == daysNumber) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(event.to.t * 1000L));
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                List<Event> pairEvents = new ArrayList<>();
                pairEvents.add(event);
                PairTime pair = new PairTime(cal.getTimeInMillis(), event.to.t, pairEvents);
                pairTimes.add(pair);
            } else {
                Calendar calFrom = Calendar.getInstance();
                calFrom.setTime(new Date(event.from.t * 1000L));
                calFrom.set(Calendar.DAY_OF_MONTH, calFrom.get(Calendar.DAY_OF_MONTH) + i);
                calFrom.set(Calendar.HOUR_OF_DAY, 0);
                calFrom.set(Calendar.MINUTE, 0);
                calFrom.set(Calendar.SECOND, 0);
                Calendar calTo = Calendar.getInstance();
                calTo.setTime(new Date(event.from.t * 1000L));
                calTo.set(Calendar.HOUR_OF_DAY, 23);
                calTo.set(Calendar.MINUTE, 59);
                calTo.set(Calendar.SECOND, 59);
                List<Event> pairEvents = new ArrayList<>();
                pairEvents.add(event);
                PairTime pair = new PairTime(calFrom.getTimeInMillis(), calTo.getTimeInMillis(), pairEvents);
                pairTimes.add(pair);
            }
        }
        return pairTimes;
    }

    /**
     * Get number of days between two dates
     *
     * @param from from
     * @param to   to
     * @return number of days between from and to
     */
    private static int getDaysBetween(Date from, Date to) {
        try {
            // Both calendars and the formatter use DateTime's zone, so day boundaries match the
            // user's time rather than the device's.
            Calendar cal1 = new GregorianCalendar(DateTime.getSimpleTimeZone());
            Calendar cal2 = new GregorianCalendar(DateTime.getSimpleTimeZone());

            // Formatting to day, month and year and parsing back cuts the time of day, leaving
            // both dates at midnight.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
            sdf.setTimeZone(DateTime.getSimpleTimeZone());
            String dFrom = sdf.format(from);
            String dTo = sdf.format(to);

            cal1.setTime(sdf.parse(dFrom));
            cal2.setTime(sdf.parse(dTo));

            // The difference of the two midnights is divided by a fixed day and truncated. Same
            // day gives 0, the next day gives 1, and a "to" before "from" gives a negative count.
            return (int) ((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / DAY);

        } catch (ParseException e) {
            // The text was made by the same formatter, so parsing is expected to succeed; if it
            // fails the dates are treated as the same day.
            return 0;
        }
    }

    public static List<ShortEvent> getEventsNames(Collection<String> properties) {
        // A null collection gives an empty list; the result keeps the input's order.
        List<ShortEvent> events = new ArrayList<>();

        if (properties != null) {
            for (String property : properties) {
                // Each property string is parsed as JSON; malformed text is not caught here and
                // reaches the caller.
                JsonElement je = Session.getInstance().getJsonParser().parse(property);

                if (je.isJsonObject()) {
                    JsonObject jo = je.getAsJsonObject();

                    // Only objects carrying all four keys id, n, t and m become a ShortEvent,
                    // built with the values in that order; other entries are skipped.
                    if (jo.has("id") && jo.has("n") && jo.has("t") && jo.has("m")) {
                        events.add(new ShortEvent(jo.get("id").getAsInt(),
                                jo.get("n").getAsString(),
                                jo.get("t").getAsString(),
                                jo.get("m").getAsString()));
                    }
                }
            }
        }

        return events;
    }
}
