/*
 * Static UI helpers for activities and views: fragment-based dialogs, toasts, inflation, size and
 * unit conversion, the keyboard, and a dialog that creates a shareable locator link for a unit.
 * Each dialog helper opens a FragmentTransaction, removes any fragment already shown under the
 * same tag, and shows the new one with that transaction, so only one dialog per tag is on screen.
 * An IllegalStateException from show (thrown for example when the activity state has already been
 * saved) is caught and printed, and the dialog is then not shown. showLinkDurationDialog takes a
 * duration from the tapped view's tag, asks the session for a locator token, and on the UI thread
 * turns the returned "h" into a URL that is copied and offered through a share chooser.
 */
package com.jalberix.wialon_client.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.wialon_client.ui.fragments.dialogs.ProgressDialogFragment;
import com.jalberix.wialon_client.ui.views.utils.OkButtonClickListener;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIUtils {

    /**
     * Tags by which dialog fragments are found and replaced; the OK and OK/Cancel dialogs share
     * DIALOG_TAG_OK_CANCEL, so either one replaces the other.
     */
    private final static String DIALOG_TAG_PROGRESS = "dialog_tag_progress";
    private final static String DIALOG_TAG_OK_CANCEL = "dialog_tag_ok_cancel";
    private final static String DIALOG_TAG_ERROR = "dialog_tag_error";
    private final static String DIALOG_TAG_SHARE = "dialog_tag_share";

    public static void showSameRemoteAppsDialog(Activity activity, final Runnable okRunnable,boolean useCancel){
        // When a matching app entry already exists, a confirmation dialog is shown whose OK goes
        // through OkButtonClickListener; when useCancel is set, Cancel also runs okRunnable.
        if(PushUtils.hasSameUsers(activity)){
            showOkCancelDialog(activity, R.string.remove_remote_apps_title, R.string.remove_remote_apps_body, R.string.ok,
                    new OkButtonClickListener(activity, okRunnable),(useCancel ?
                            new OkCancelDialogFragment.BtnListener() {
                                @Override
                                public void onPressed() {
                                    okRunnable.run();
                                }
                            } : null
                    )
            );
        }else if(useCancel){
            // With no matching entry, okRunnable runs straight away only when useCancel is true;
            // otherwise nothing happens.
            okRunnable.run();
        }
    }

    public static int getSoundRawResource(Context context, int soundPositionInSpinner) {
        String[] sounds = context.getResources().getStringArray(R.array.sounds_values);

        int resID = 0;
        // Positions outside the array give 0, and getIdentifier also returns 0 for a name with no
        // raw resource; with three entries, position 3 or -1 yields 0.
        if (soundPositionInSpinner >= 0 && soundPositionInSpinner < sounds.length) {
            resID = context.getResources().getIdentifier(
                    sounds[soundPositionInSpinner], "raw", context.getPackageName());
        }

        return resID;
    }

    public static void showToast(Context context, String message) {
        Toast toast_initiate = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // Colours the background of the toast's own view with the app's primary colour before it
        // is shown.
        toast_initiate.getView().setBackgroundColor(context.getResources().getColor(R.color.primary_color));
        toast_initiate.show();
    }

    public static void showProgressDialog(Activity activity, String text) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
            // The removal is queued in the same transaction that show commits, so the old dialog
            // disappears and the new one appears together.
            if (prev != null) {
                ft.remove(prev);
            }
            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(text);
            try {
                progressDialogFragment.show(ft, DIALOG_TAG_PROGRESS);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void hideProgressDialog(Activity activity) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
            // The transaction is committed only when a progress dialog was found; otherwise it is
            // left uncommitted and dropped.
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }
        }
    }

    public static <T extends View> T inflate(Context context, int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null parent the inflated root's layout_* attributes are not applied; the cast to
        // T is unchecked, so a wrong T fails at the caller.
        return (T) inflater.inflate(layoutId, null);
    }

    public static <T extends View> T inflateToParent(Context context, int layoutId, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, LayoutInflater returns the parent, not the newly inflated view,
        // so T is the parent's type.
        return (T) inflater.inflate(layoutId, parent, true);
    }

    public static Drawable tintColorMutate(Drawable drawable, int tintColor) {
        // Wrapping and then mutating gives this drawable its own state, so the tint does not
        // spread to other drawables loaded from the same resource; the wrapped drawable is
        // returned, not the original.
        drawable = DrawableCompat.wrap(drawable);
        Drawable mutableDrawable = drawable.mutate();
        DrawableCompat.setTint(mutableDrawable, tintColor);
        return drawable;
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect rectgle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight = rectgle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        // Returns the gap between the top of the visible display frame and the top of the content
        // view, taken as an absolute value.
        int titleBarHeight = Math.abs(contentViewTop - statusBarHeight);
        return titleBarHeight;
    }

    public static int getScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Height in pixels of the default display, as reported by Display.getSize.
        return size.y;
    }

    public static void showLinkDurationDialog(final Context context, final long unitId) {
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_link_duration, null);
        // The handler below dismisses this dialog once a link exists, so it is built before the
        // handler and captured as final.
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(root).create();
        final ResponseHandler responseHandler = new ResponseHandler() {
            @Override
            public void onSuccess(final String response) {
                super.onSuccess(response);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // The response must contain "h", the token text; without it, or if the
                            // response is not valid JSON, only an error toast is shown and the
                            // dialog stays open.
                            if (jo.has("h")) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                String h = jo.getString("h");

                                String base = Session.getInstance().getBaseUrl();
                                Account wialonAccount = WialonAccountGeneral.getAppActiveAccount(context, context.getString(R.string.wialon_account_type));
                                // With no active account the fixed fallback host is used;
                                // otherwise the host comes from the account's "key_base_url_extra"
                                // user data.
                                String def_hosting = wialonAccount == null ? "http://hosting.example" : AccountManager.get(context).getUserData(wialonAccount, "key_base_url_extra");
                                // the API host is replaced by the account's hosting address
                                base = base.equals(BuildConfig.SDK_URL) ? def_hosting : base;

                                String s = base + "/locator/index.html?t=" + h;
                                copyToClipboard(context, s);
                                showToast(context, context.getString(R.string.link_copied));


                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                                context.startActivity(Intent.createChooser(intent, ""));

                            } else {
                                showToast(context, context.getString(R.string.error_create_link));
                            }
                        } catch (JSONException e) {
                            showToast(context, context.getString(R.string.error_create_link));
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                super.onFailure(errorCode, throwableError);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(context, context.getString(R.string.error_create_link));
                    }
                });
            }
        };
        View.OnClickListener onClickListener = new View.OnClickListener() {
            // The flag is set on the first tap and never reset, so only one request is sent from
            // this dialog even if it fails.
            boolean isPressed = false;
            @Override
            public void onClick(View v) {
                if (!isPressed) {
                    isPressed = true;
                    try {
                        // Each clickable view's tag must be a String holding an integer; that
                        // value is sent as "dur", and a non-numeric tag throws
                        // NumberFormatException, which is not caught here.
                        int time = Integer.parseInt((String) v.getTag());
                        JSONObject json = new JSONObject()
                                .put("callMode", "create")
                                .put("app", "locator")
                                .put("at", 0)
                                .put("dur", time)
                                .put("fl", 256)
                                .put("p", new JSONObject()
                                        .put("note", "")
                                        .put("zones", 0)
                                        .put("tracks", 0)
                                        .toString())
                                .put("items", new JSONArray().put(unitId));
                        Session.getInstance().createLocatorToken(json.toString(), responseHandler);
                    } catch (JSONException e) {
                        // A JSON build error goes through the same failure path as a server error,
                        // so the user sees the same error toast.
                        responseHandler.onFailure(-1, e);
                    }

                }
            }
        };

        // Only the hour views get their label here, built from a count and the localized hour
        // unit, for example "3 h"; the day and week views keep the text from the layout.
        String hour = context.getString(R.string.h);

        TextView hour1View = (TextView) root.findViewById(R.id.hour1);
        hour1View.setOnClickListener(onClickListener);
        hour1View.setText("1 " + hour);

        TextView hour3View = (TextView) root.findViewById(R.id.hour3);
        hour3View.setOnClickListener(onClickListener);
        hour3View.setText("3 " + hour);

        TextView hour6View = (TextView) root.findViewById(R.id.hour6);
        hour6View.setOnClickListener(onClickListener);
        hour6View.setText("6 " + hour);

        View dayView = root.findViewById(R.id.day);
        dayView.setOnClickListener(onClickListener);

        View weekView = root.findViewById(R.id.week);
        weekView.setOnClickListener(onClickListener);

        dialog.show();
    }


    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "link" is the clip's label; only the text is pasted.
        ClipData clip = ClipData.newPlainText("link", text);
        clipboard.setPrimaryClip(clip);
    }

    public static void showOkCancelDialog(Activity activity, int headerResource, int bodyResource, int okButtonResourceText, OkCancelDialogFragment.BtnListener onOkPressed) {
        // Shows no Cancel listener; the dialog's Cancel behaviour is left to
        // OkCancelDialogFragment.
        showOkCancelDialog(activity, headerResource, bodyResource, okButtonResourceText, onOkPressed, null);
    }

    public static void showOkCancelDialog(Activity activity, String titleText, String bodyText, int okButtonResourceText, OkCancelDialogFragment.BtnListener onOkPressed, OkCancelDialogFragment.BtnListener onCancelPressed) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_OK_CANCEL);
            if (prev != null) {
                ft.remove(prev);
            }
            Bundle data = new Bundle();
            // Plain strings go under the "alert_title_text" and "alert_text" keys, while the
            // resource-id overload below uses the "_res" keys; the fragment reads whichever set is
            // present.
            data.putString("alert_title_text", titleText);
            data.putString("alert_text", bodyText);
            DialogFragment okCancelFragment = OkCancelDialogFragment.newInstance(data, OkCancelDialogFragment.TYPE.OK_CANCEL, okButtonResourceText, onOkPressed, onCancelPressed);
            try {
                okCancelFragment.show(ft, DIALOG_TAG_OK_CANCEL);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showOkCancelDialog(Activity activity, int titleResource, int bodyResource, int okButtonResourceText, OkCancelDialogFragment.BtnListener onOkPressed, OkCancelDialogFragment.BtnListener onCancelPressed) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_OK_CANCEL);
            if (prev != null) {
                ft.remove(prev);
            }
            Bundle data = new Bundle();
            data.putInt("alert_title_text_res", titleResource);
            data.putInt("alert_text_res", bodyResource);
            DialogFragment okCancelFragment = OkCancelDialogFragment.newInstance(data, OkCancelDialogFragment.TYPE.OK_CANCEL, okButtonResourceText, onOkPressed, onCancelPressed);
            try {
                okCancelFragment.show(ft, DIALOG_TAG_OK_CANCEL);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showOkDialog(Activity activity, String titleText, String bodyText, boolean link) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_OK_CANCEL);
            if (prev != null) {
                ft.remove(prev);
            }
            // Uses DIALOG_TAG_OK_CANCEL as its tag, so it replaces an open OK/Cancel dialog and
            // can itself be replaced by one.
            DialogFragment okFragment = OkCancelDialogFragment.newInstance(OkCancelDialogFragment.TYPE.OK, titleText, bodyText, link);
            try {
                okFragment.show(ft, DIALOG_TAG_OK_CANCEL);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showErrorDialog(Activity activity, int errorBodyResource) {
        // Uses R.string.login_error_title as the default title.
        showErrorDialog(activity, errorBodyResource, R.string.login_error_title);
    }

    public static void showErrorDialog(Activity activity, int errorBodyResource, int errorTitleResource) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_ERROR);
            if (prev != null) {
                ft.remove(prev);
            }
            Bundle data = new Bundle();
            data.putInt("alert_text_res", errorBodyResource);
            data.putInt("alert_title_text_res", errorTitleResource);
            // Error dialogs use their own tag, so they can appear alongside an OK/Cancel dialog;
            // OK has no listener here.
            DialogFragment errorFragment = OkCancelDialogFragment.newInstance(data, OkCancelDialogFragment.TYPE.OK, R.string.ok, null, null);
            try {
                errorFragment.show(ft, DIALOG_TAG_ERROR);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showError(Activity activity, String errorBody) {
        if (activity != null) {
            // Errors and messages are both shown as the same long toast; a null activity shows
            // nothing.
            showToast(activity, errorBody);
        }
    }

    public static void showMessage(Activity activity, String errorBody) {
        if (activity != null) {
            showToast(activity, errorBody);
        }
    }

    public static boolean isTablet(Context context) {
        // Masks out the screen size class and compares it with LARGE, so both large and xlarge
        // screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth() {
        // Taken from system resources, so it reflects the device display metrics rather than this
        // app's configuration.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float dpToPx(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Multiplies by the system display density; at density 2.0, 8 dp gives 16 px.
        return dpValue * scale;
    }

    public static int textSize(int value) {
        // Converts dp to pixels and truncates toward zero: at density 1.5, 15 gives 22.5, which
        // becomes 22.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                Resources.getSystem().getDisplayMetrics());
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Hiding needs the window token of the focused view, so nothing happens when no view has
        // focus.
        if (activity != null && activity.getCurrentFocus() != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        activity.getCurrentFocus().getWindowToken(),
                        0
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static List<View> getViewsById(View root, int viewId) {
        List<View> selectedViews = new LinkedList<>();
        if (root instanceof ViewGroup) {
            int childCount = ((ViewGroup) root).getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Recursion is depth-first and each child subtree is added before the view itself,
                // so descendants come before their ancestor in the list; a leaf view is checked
                // only against its own id.
                selectedViews.addAll(getViewsById(((ViewGroup) root).getChildAt(i), viewId));
            }
        }
        int id = root.getId();
        if (id == viewId) {
            selectedViews.add(root);
        }
        return selectedViews;
    }

    public static void setVisibility(boolean visible, View... views) {
        for (View view : views) {
            // false uses GONE, not INVISIBLE, so hidden views take no layout space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static <T extends View> T inflateUsingConvertView(Context context, View convertView, int layoutId) {
        if (convertView == null) {
            return (T) LayoutInflater.from(context).inflate(layoutId, null);
        } else {
            // A non-null convertView is returned unchanged without checking which layout it came
            // from, so callers must only recycle views of the same layout.
            return (T) convertView;
        }
    }

    public static boolean hasLargeText(TextView textView) {
        boolean result = false;
        if (textView != null) {
            String ellipsizedText =
                    TextUtils.ellipsize(textView.getText(), textView.getPaint(), textView.getWidth(), TextUtils.TruncateAt.END).toString();
            result = !ellipsizedText.equals(textView.getText().toString());
        }
        return result;

    }
}
