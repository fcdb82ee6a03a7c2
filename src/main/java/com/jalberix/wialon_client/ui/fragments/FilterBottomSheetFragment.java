package com.jalberix.wialon_client.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Gravity;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.ShortEvent;
import com.wialon.item.Unit;

import java.util.List;

/**
 * A sheet at the bottom of the screen listing the event types a timeline column can show. The
 * picked type replaces the column's; a column that showed it already takes the column's old type.
 */
public class FilterBottomSheetFragment extends AppCompatDialogFragment {

    public interface Callback {
        /**
         * @param shortEvents a new array with the types of the four columns (null: none)
         * @param isNeedToClearCheckedEvents true when a column's type changed
         */
        void onDone(ShortEvent[] shortEvents, boolean isNeedToClearCheckedEvents);
    }

    private Unit mUnit;
    private int mSlot;
    private ShortEvent[] mEvents;
    private List<ShortEvent> mChoices;
    private Callback mCallback;

    /**
     * @param slotTag the column's tag, "0".."3"
     */
    public void setData(Unit unit, Object slotTag, ShortEvent[] events, List<ShortEvent> choices) {
        mUnit = unit;
        mSlot = Integer.parseInt(String.valueOf(slotTag));
        mEvents = events;
        mChoices = choices;
    }

    public void setListener(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[mChoices.size()];
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = mChoices.get(i).getName();
            if (mEvents[mSlot] != null && mEvents[mSlot].getId() == mChoices.get(i).getId()) {
                checked = i;
            }
        }
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(mUnit.getName())
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        pick(mChoices.get(which));
                    }
                })
                .setNegativeButton(R.string.timeline_filter_cancel, null)
                .create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    private void pick(ShortEvent choice) {
        ShortEvent[] result = mEvents.clone();
        boolean changed = result[mSlot] == null || result[mSlot].getId() != choice.getId();
        for (int i = 0; i < result.length; i++) {
            if (result[i] != null && result[i].getId() == choice.getId()) {
                result[i] = result[mSlot];
            }
        }
        result[mSlot] = choice;
        if (mCallback != null) {
            mCallback.onDone(result, changed);
        }
    }
}
