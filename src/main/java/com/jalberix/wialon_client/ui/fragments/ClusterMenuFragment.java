/*
 * Shows a closable list of the units in one map cluster, kept as a list of ids that
 * openClusterMenu replaces and closeClusterMenu empties. update rebuilds the adapter by fetching
 * each id's item from the session and hides the whole menu when no unit remains, so closing comes
 * down to clearing the ids. openClusterMenu may be called before the view exists: update returns
 * early until onCreateView has built the adapter, and onCreateView then calls update itself.
 * Tapping a row closes the menu and asks MainActivity to show that unit.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.MainActivity;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown over the map (MainActivity's front map fragment): the units of a tapped cluster; a tap on
 * one opens it with the unit panel.
 */
public class ClusterMenuFragment extends Fragment {
    /**
     * Ids rather than Unit objects are kept so every update re-reads the current items from the
     * session.
     */
    private final List<Long> mUnitIds = new ArrayList<>();
    private View mMenu;
    private TextView mTitle;
    private ArrayAdapter<Unit> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cluster_menu, container, false);
        mMenu = root.findViewById(R.id.cluster_menu);
        mTitle = (TextView) root.findViewById(R.id.cluster_menu_title);
        root.findViewById(R.id.cluster_menu_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeClusterMenu();
            }
        });
        // 60 dp converted to pixels, for example 120 px at density 2.0, passed as the requested
        // icon size.
        final int iconSize = (int) (60 * getResources().getDisplayMetrics().density);
        mAdapter = new ArrayAdapter<Unit>(getActivity(), R.layout.item_cluster_unit, R.id.name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and writes the item's toString into
                // R.id.name; the next line overwrites that text with the unit name.
                View view = super.getView(position, convertView, parent);
                Unit unit = getItem(position);
                ((TextView) view.findViewById(R.id.name)).setText(unit.getName());
                Picasso.with(getContext()).load(unit.getIconUrl(iconSize)).into((ImageView) view.findViewById(R.id.icon));
                return view;
            }
        };
        ListView list = (ListView) root.findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is read before closeClusterMenu clears the adapter, because afterwards
                // position no longer indexes a unit.
                long unitId = mAdapter.getItem(position).getId();
                closeClusterMenu();
                ((MainActivity) getActivity()).switchToUnitAtMapAndSecondaryMenu(unitId, null);
            }
        });
        update();
        return root;
    }

    public void openClusterMenu(List<Long> unitIds) {
        mUnitIds.clear();
        mUnitIds.addAll(unitIds);
        update();
    }

    public void closeClusterMenu() {
        mUnitIds.clear();
        update();
    }

    /**
     * Lists the cluster's units as the session holds them now (new names, deleted ones gone); the
     * menu shows while any is left.
     */
    public void update() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.clear();
        for (Long id : mUnitIds) {
            Item item = Session.getInstance().getItem(id);
            // Ids whose item is gone or is not a Unit are skipped, so the count in the title can
            // be smaller than the id list.
            if (item instanceof Unit) {
                mAdapter.add((Unit) item);
            }
        }
        mTitle.setText(getString(R.string.cluster_menu_title, mAdapter.getCount()));
        mMenu.setVisibility(mAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
