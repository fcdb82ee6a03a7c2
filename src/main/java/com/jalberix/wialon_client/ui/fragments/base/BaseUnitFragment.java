package com.jalberix.wialon_client.ui.fragments.base;

import com.wialon.item.Unit;

/**
 * A tab of the unit panel: the panel hands it the selected unit (also before the tab is attached)
 * and tells it when the panel shows or hides. A tab overrides what it reacts to.
 */
public abstract class BaseUnitFragment extends BaseFragment {

    /** A new unit was selected. */
    public void updateUnit(Unit unit) {
    }

    /** The same unit was selected again. */
    public void reselectUnit(Unit unit) {
    }

    /** The panel was shown or hidden; currentTab is the panel's selected tab. */
    public void onVisibilityChange(boolean visible, int currentTab) {
    }
}
