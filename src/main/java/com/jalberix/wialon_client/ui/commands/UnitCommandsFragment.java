/*
 * Lists the commands that the unit looked up by the id in create's arguments offers, and on a tap
 * posts a unit/exec_cmd remote call built from that command's JSON fields. setContent resolves the
 * unit once and keeps both it and the command list in final locals, so the click listener's
 * position indexes the same list the names came from. The remote result comes back through a
 * ResponseHandler and is shown as a toast on the UI thread.
 */
package com.jalberix.wialon_client.ui.commands;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands a unit offers; a tap sends the command to the unit.
 */
public class UnitCommandsFragment extends BaseHeaderFragment {

    /**
     * The unit id travels in the arguments Bundle, so it is still there when the framework
     * recreates the fragment.
     */
    public static Fragment create(long unitId) {
        UnitCommandsFragment fragment = new UnitCommandsFragment();
        Bundle args = new Bundle();
        args.putLong(Constants.UNIT_ID_KEY, unitId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE_MAP;
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        Item item = Session.getInstance().getItem(getArguments().getLong(Constants.UNIT_ID_KEY));
        // An id the session does not hold, or one naming an item that is not a Unit, leaves unit
        // null, and the title then falls back to the generic commands string.
        final Unit unit = item instanceof Unit ? (Unit) item : null;
        final List<JsonObject> commands = UnitUtils.getAvailableCommands(unit);
        List<String> names = new ArrayList<>();
        // Each command's display name is its "n" field; names and commands keep the same order, so
        // row i maps back to commands.get(i).
        for (JsonObject command : commands) {
            names.add(command.get("n").getAsString());
        }
        setTitle(unit != null ? unit.getName() : getString(R.string.commands));
        listView.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                sendCommand(unit, commands.get(position));
            }
        });
        return view;
    }

    private void sendCommand(Unit unit, JsonObject command) {
        JsonObject params = new JsonObject();
        params.addProperty("itemId", unit.getId());
        params.addProperty("commandName", command.get("n").getAsString());
        // The optional "l" and "p" fields become empty strings when absent, so every call sends
        // all six parameters.
        params.addProperty("linkType", command.has("l") ? command.get("l").getAsString() : "");
        params.addProperty("param", command.has("p") ? command.get("p").getAsString() : "");
        params.addProperty("timeout", 0);
        params.addProperty("flags", 0);
        // The request body is the parameter object serialised to JSON text.
        RemoteHttpClient.getInstance().remoteCall("unit/exec_cmd", params.toString(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                showResult(R.string.command_sent);
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                showResult(R.string.error_sending_command);
            }
        });
    }

    private void showResult(final int textRes) {
        // The toast is posted through runOnUiThread so it is shown on the UI thread whichever
        // thread delivers the response.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.showToast(mActivity, getString(textRes));
            }
        });
    }
}
