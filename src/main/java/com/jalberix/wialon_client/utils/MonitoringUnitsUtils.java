package com.jalberix.wialon_client.utils;

import com.google.gson.JsonElement;
import com.jalberix.wialon_client.Constants;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the monitored units are kept on the user as the JSON array text "[3,1,7]".
 */
public class MonitoringUnitsUtils {

    /**
     * Goes through the SDK without its own batch, so it joins a batch the caller has opened.
     */
    public static void updateMonitoringUnitsUsersProperty(List<Long> unitIds) {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            JSONArray ids = new JSONArray();
            for (Long id : unitIds) {
                ids.put(id);
            }
            user.updateCustomProperty(Constants.MONITORING_UNITS_PROPERTY, ids.toString(), new ResponseHandler());
        }
    }

    /**
     * An empty or unreadable property gives an empty list.
     */
    public static List<Long> getMonitoringUnits(User user) {
        List<Long> ids = new ArrayList<>();
        try {
            String value = user.getCustomProperty(Constants.MONITORING_UNITS_PROPERTY, "[]");
            for (JsonElement id : Session.getInstance().getJsonParser().parse(value).getAsJsonArray()) {
                ids.add(id.getAsLong());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return ids;
    }
}
