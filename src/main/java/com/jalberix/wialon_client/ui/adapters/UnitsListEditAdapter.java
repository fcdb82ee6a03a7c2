/*
 * Lists units for a selection screen, driven by a caller-supplied map from unit to selected flag
 * that the adapter reads and writes directly. The constructor puts selected units first, sorts
 * each part by UnitsFragment.unitNameComparator, and keeps that order as the full list. The
 * displayed list is either that full list or a subset produced by the name filter. Check changes,
 * select-all and deselect update the map and redraw, and getUnitsStates returns the same map to
 * the caller.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.jalberix.wialon_client.ui.views.CheckableLinearLayout;
import com.squareup.picasso.Picasso;
import com.wialon.item.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UnitsListEditAdapter extends BaseAdapter implements Filterable {
    private Context mContext;
    private List<Unit> mUnits;
    private Map<Unit, Boolean> mUnitsStates;
    private int mImageSize;
    private List<Unit> mOriginalUnits;

    public UnitsListEditAdapter(Context context, Map<Unit, Boolean> unitsStates) {
        mContext = context;
        mUnitsStates = unitsStates;
        // Converts 60 dp to pixels for the icon request; at density 2.0 this gives 120.
        mImageSize = (int) (60 * mContext.getResources().getDisplayMetrics().density);

        List<Unit> units = new ArrayList<>(mUnitsStates.keySet());

        List<Unit> selectedUnits = new ArrayList<>();
        List<Unit> notSelectedUnits = new ArrayList<>();

        for (Unit u : units) {
            // Every map value must be non-null, because it is unboxed to boolean here and again in
            // getView.
            if (mUnitsStates.get(u)) {
                selectedUnits.add(u);
            } else {
                notSelectedUnits.add(u);
            }
        }

        if (selectedUnits.size() > 0) {
            Collections.sort(selectedUnits, UnitsFragment.unitNameComparator);
        }

        if (notSelectedUnits.size() > 0) {
            Collections.sort(notSelectedUnits, UnitsFragment.unitNameComparator);
        }

        // The order is fixed at construction, so later check changes do not re-sort the list.
        mOriginalUnits = new ArrayList<>(selectedUnits);
        mOriginalUnits.addAll(notSelectedUnits);

        // The displayed and full lists are the same object until a filter result replaces mUnits.
        mUnits = mOriginalUnits;
    }

    public void clear() {
        if (mUnits != null) {
            // When no filter result has been published, this also empties mOriginalUnits, because
            // both fields point to one list.
            mUnits.clear();
            mUnits = null;
        }
        if (mOriginalUnits != null) {
            mOriginalUnits.clear();
            mOriginalUnits = null;
        }
        if (mUnitsStates != null) {
            // The map is the caller's own object, so clearing it empties the map the caller holds
            // too.
            mUnitsStates.clear();
            mUnitsStates = null;
        }
    }

    public Map<Unit, Boolean> getUnitsStates() {
        return mUnitsStates;
    }

    public void setItemChecked(int pos, boolean isChecked) {
        // pos indexes the currently displayed, possibly filtered, list.
        mUnitsStates.put(getItem(pos), isChecked);
        notifyDataSetChanged();
    }

    public void selectAll() {
        if (mUnits != null && mUnitsStates != null) {
            // Affects only the units currently displayed, so with an active filter any hidden
            // units keep their states.
            for (Unit unit : mUnits) {
                mUnitsStates.put(unit, true);
            }
            notifyDataSetChanged();
        }
    }

    public void deselect() {
        if (mUnits != null && mUnitsStates != null) {
            for (Unit unit : mUnits) {
                mUnitsStates.put(unit, false);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mUnits == null ? 0 : mUnits.size();
    }

    @Override
    public Unit getItem(int position) {
        return mUnits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mUnits.get(position).getId();
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_units_list_edit, null);
            holder = new ViewHolder();
            holder.container = (CheckableLinearLayout) view.findViewById(R.id.container);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.selectionState = (TextView) view.findViewById(R.id.selection_state);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Unit unit = getItem(pos);
        if (unit != null) {
            holder.name.setText(unit.getName());
            // The row's check state comes from the shared map, so rebinding a recycled view always
            // reflects the latest state.
            boolean checked = mUnitsStates.get(unit);
            holder.container.setChecked(checked);
            holder.selectionState.setText(checked ? R.string.icon_unit_selected : R.string.icon_unit_not_selected);
            Picasso.with(mContext).load(unit.getIconUrl(mImageSize)).into(holder.icon);
        }

        return view;
    }

    private static final class ViewHolder {
        CheckableLinearLayout container;
        TextView name;
        TextView selectionState;
        ImageView icon;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // A null or empty constraint restores the full ordered list. Otherwise the match is a
            // case-insensitive substring test: "tr" keeps "Truck 1" and "Tractor" but drops "Van".
            if (constraint != null && constraint.length() != 0) {
                List<Unit> filteredList = new ArrayList<>();
                for (final Unit u : mOriginalUnits) {
                    if (u.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredList.add(u);
                    }
                }
                result.values = filteredList;
                result.count = filteredList.size();
            } else {
                result.values = mOriginalUnits;
                result.count = mOriginalUnits.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
            // so only this method swaps the displayed list.
            mUnits = (List<Unit>) results.values;
            notifyDataSetChanged();
        }
    };
}
