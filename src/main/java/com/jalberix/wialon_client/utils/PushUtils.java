/*
 * Keeps a GCM registration id for this device and links it to the current session user's list of
 * mobile apps. registerInBackground gets an id on a worker thread and saves it, together with the
 * app's versionCode, in a private SharedPreferences file. isRegistrationIdValid and
 * getRegistrationId read that pair back later, so installing a build with a different versionCode
 * makes the saved id count as stale. The user-side methods parse each entry of the user's
 * mobile-apps plugin as JSON: getUserApp finds an entry by its "uid", the add and update methods
 * send created or changed entries, and hasSameUsers and isSameUser look for an entry from this app
 * on this device.
 */
package com.jalberix.wialon_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.R;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.IOException;
import java.util.Collection;

public class PushUtils {
    public final static String EXTRA_MESSAGE = "message";
    /**
     * SharedPreferences key under which the registration id string is saved.
     */
    public static final String PROPERTY_REG_ID = "property_reg_id";
    /**
     * SharedPreferences key for the versionCode that was current when the id was saved.
     */
    private static final String PROPERTY_APP_VERSION = "property_app_version";

    /**
     * Name of the private SharedPreferences file that holds both keys above.
     */
    private static final String GCM_PREFERENCES_KEY = "gcm_preferences_key";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * This method checks whether the registration id stored on the device is actual or not
     */
    public static boolean isRegistrationIdValid(Context context) {
        // When nothing has been saved yet, the default Integer.MIN_VALUE is used; compared with a
        // versionCode such as 12, the method returns false.
        int registeredVersion = getGCMPreferences(context).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        return registeredVersion == currentVersion;
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // Returns an empty string, not null, when no id has been saved.
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    /**
     * @param callback Callback we use to send response from GCM server
     */
    public static void registerInBackground(final Context context, final ResponseHandler callback) {
        // gcm.register blocks on network I/O, so it runs on a new thread, and the callback is
        // invoked on that thread rather than the caller's.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid = gcm.register(BuildConfig.PUSH_SENDER_ID);
                    // The id is saved before the callback fires, and commit() writes
                    // synchronously, so code run from onSuccess already sees the new id and
                    // version.
                    storeRegistrationId(context, regid);
                    callback.onSuccess(regid);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On IOException nothing is saved, so isRegistrationIdValid keeps answering as
                    // it did before this call.
                    callback.onFailure(6, e);
                }
            }
        }).start();

    }

    private static void storeRegistrationId(Context context, String registrationId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously, unlike apply().
        editor.commit();
    }

    public static JsonObject getUserApp(User user, String uid) {
        // Each property is a JSON string describing one registered app; a null collection makes
        // the method return null.
        Collection<String> userApps = user.getMobileAppsPlugin().getProperties();
        if (userApps != null) {
            for (String content : userApps) {
                JsonElement je = Session.getInstance().getJsonParser().parse(content);
                if (je != null) {
                    if (je.isJsonObject()) {
                        JsonObject jo = je.getAsJsonObject();
                        if (jo.has("uid")) {
                            String sUiid = jo.get("uid").getAsString();
                            if (sUiid != null && sUiid.equals(uid)) {
                                // Returns the first entry whose "uid" string equals uid exactly;
                                // later entries with the same uid are not examined.
                                return je.getAsJsonObject();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public static void updateUserPushAppIfNeeded(String oldPushKey, String updatedPushKey) {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            // Looks the entry up by the old key, then rewrites its "uid" in place and sends the
            // whole object as an update; if there is no user or no matching entry, nothing is
            // sent.
            JsonObject existUserApp = getUserApp(user, oldPushKey);
            if (existUserApp != null) {
                existUserApp.addProperty("uid", updatedPushKey);
                user.getMobileAppsPlugin().updateProperty(existUserApp.toString(), new ResponseHandler() {

                    @Override
                    public void onFailure(int errorCode, Throwable throwableError) {
                        super.onFailure(errorCode, throwableError);
                    }

                });
            }
        }
    }

    public static void addPushAppToWialonUser(Context context, final String gcmRegistrationID) {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            // An entry already registered with this uid is reused as is; otherwise a new one is
            // built with the app name, the uid, an "as" block (package name, type "gcm", device)
            // and a "cp" block (user name and id).
            JsonObject existUserApp = getUserApp(user, gcmRegistrationID);
            if (existUserApp == null) {
                existUserApp = new JsonObject();
                existUserApp.addProperty("n", context.getString(R.string.app_name));
                existUserApp.addProperty("uid", gcmRegistrationID);

                JsonObject as = new JsonObject();
                as.addProperty("appid", context.getPackageName());
                as.addProperty("type", "gcm");
                // Capitalises only the first letter of the manufacturer, so "samsung" and model
                // "SM-G930F" give "Samsung SM-G930F"; hasSameUsers builds the same string so the
                // two can match.
                as.addProperty("device",
                        Character.toUpperCase(Build.MANUFACTURER.charAt(0)) + Build.MANUFACTURER.substring(1) + " " + Build.MODEL);
                existUserApp.add("as", as);

                JsonObject cp = new JsonObject();
                cp.addProperty("un", user.getName());
                cp.addProperty("ui", user.getId());
                existUserApp.add("cp", cp);
            }

            ResponseHandler callback = new ResponseHandler() {
                @Override
                public void onSuccess(String response) {

                    super.onSuccess(response);

                }

                @Override
                public void onFailure(int errorCode, Throwable throwableError) {
                    super.onFailure(errorCode, throwableError);

                }
            };

            // An entry read back from the server carries "id" and is updated; a newly built entry
            // has no "id", so it is created instead.
            if (existUserApp.has("id")) {
                user.getMobileAppsPlugin().updateProperty(existUserApp.toString(), callback);
            } else {
                user.getMobileAppsPlugin().createProperty(existUserApp.toString(), callback);
            }


        }
    }



    //Check if the current user's application list already contains this application on this device
            static public boolean hasSameUsers(Context context){
        // Matches on app name, package name and device string only, not on the registration id,
        // and stops at the first matching entry; a missing user, plugin or property list gives
        // false.
        boolean result = false;

        User currentUser = Session.getInstance().getCurrUser();

        String currentApplicationName = context.getString(R.string.app_name);
        String currentApplicationId = context.getPackageName();
        // Must be built exactly as in addPushAppToWialonUser, because isSameUser compares the
        // strings with equals.
        String currentDevice = Character.toUpperCase(Build.MANUFACTURER.charAt(0)) + Build.MANUFACTURER.substring(1) + " " + Build.MODEL;

        if(currentUser != null && currentUser.getMobileAppsPlugin() != null && currentUser.getMobileAppsPlugin().getProperties() != null){
            for(String content : currentUser.getMobileAppsPlugin().getProperties()){
                result = isSameUser(content,currentApplicationName,currentApplicationId,currentDevice);
                if(result){
                    break;
                }
            }
        }

        return result;
    }

    public static int getCurrentServerHashCode(){
        return 0;
    }

    /**
     * All three values must match exactly and case-sensitively; content that is not a JSON object,
     * or that lacks one of them, yields false.
     */
    public static boolean isSameUser(String content,String applicationName,String applicationId,String device){
        boolean result = false;

        JsonParser jsonParser = Session.getInstance().getJsonParser();
        JsonElement Je = jsonParser.parse(content);
        if (Je.isJsonObject()) {
            JsonObject Jo = Je.getAsJsonObject();
            // The "as" block holds the package id and the device string; the app name "n" is read
            // from the top-level object.
            JsonObject as = Jo.getAsJsonObject("as");
            if (Jo.has("n") && as != null && as.has("appid") && as.has("device")) {
                String sName = Jo.get("n").getAsString();
                String sApplicationID = as.get("appid").getAsString();
                String sDevice = as.get("device").getAsString();
                if (applicationName.equals(sName) && applicationId.equals(sApplicationID) && device.equals(sDevice)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Check device play services version
     * <p/>
     * This method checks device use correct play services version or not
     */
    public static boolean checkPlayServices(Activity activity) {
        // Any result other than SUCCESS returns false, whether or not a recovery dialog is shown.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The dialog is tied to the activity with PLAY_SERVICES_RESOLUTION_REQUEST as its
                // request code, so the activity can recognise the result of the recovery flow.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // versionCode is what ties a saved registration id to a build in storeRegistrationId
            // and isRegistrationIdValid.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The package queried is this app's own, so the checked exception is rethrown
            // unchecked rather than passed to callers.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
