/*
 * Builds alert dialogs from the fragment's arguments. newInstance writes the type and the OK label
 * resource into the Bundle and keeps the two button listeners in fields. onCreateDialog reads the
 * Bundle back to set the title, message and buttons. onStart turns web addresses into links once
 * the dialog's message view exists.
 */
package com.jalberix.wialon_client.ui.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.jalberix.wialon_client.R;

/**
 * An OK or OK/Cancel dialog. The title and body come from the Bundle as texts ("alert_title_text",
 * "alert_text") or string resources ("alert_title_text_res", "alert_text_res"). A button calls its
 * listener, when there is one, and closes the dialog.
 */
public class OkCancelDialogFragment extends DialogFragment {

    public enum TYPE {
        OK, OK_CANCEL
    }

    public interface BtnListener {
        void onPressed();
    }

    private BtnListener mOnOk, mOnCancel;

    /**
     * Writes into the caller's own Bundle, adding "type" and "ok_text_res" beside its title and
     * text keys.
     */
    public static DialogFragment newInstance(Bundle data, TYPE type, int okBtnTextRes, BtnListener onOk, BtnListener onCancel) {
        OkCancelDialogFragment fragment = new OkCancelDialogFragment();
        data.putString("type", type.name());
        data.putInt("ok_text_res", okBtnTextRes);
        fragment.setArguments(data);
        fragment.mOnOk = onOk;
        fragment.mOnCancel = onCancel;
        return fragment;
    }

    /**
     * With link, web addresses in the body can be opened.
     */
    public static DialogFragment newInstance(TYPE type, String title, String body, boolean link) {
        Bundle data = new Bundle();
        data.putString("alert_title_text", title);
        data.putString("alert_text", body);
        data.putBoolean("link", link);
        // This form always uses the R.string.ok label and passes no listeners, so the buttons only
        // close the dialog.
        return newInstance(data, type, R.string.ok, null, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle data = getArguments();
        // A resource id wins: when "alert_title_text_res" is present the text key is ignored, and
        // the same holds for the body.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(data.containsKey("alert_title_text_res") ? getString(data.getInt("alert_title_text_res")) : data.getString("alert_title_text"))
                .setMessage(data.containsKey("alert_text_res") ? getString(data.getInt("alert_text_res")) : data.getString("alert_text"))
                .setPositiveButton(data.getInt("ok_text_res"), listener(mOnOk));
        // The type is compared by its enum name, as stored by newInstance. Any other or missing
        // value gives an OK-only dialog.
        if (TYPE.OK_CANCEL.name().equals(data.getString("type"))) {
            builder.setNegativeButton(android.R.string.cancel, listener(mOnCancel));
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This has to wait for onStart, because the AlertDialog builds its message view only when
        // super.onStart() shows it.
        if (getArguments().getBoolean("link")) {
            Linkify.addLinks((TextView) getDialog().findViewById(android.R.id.message), Linkify.WEB_URLS);
        }
    }

    /**
     * Wraps a listener that may be null; the dialog closes after either button, so a null listener
     * just dismisses it.
     */
    private DialogInterface.OnClickListener listener(final BtnListener btnListener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (btnListener != null) {
                    btnListener.onPressed();
                }
            }
        };
    }
}
