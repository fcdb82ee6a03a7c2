package com.jalberix.wialon_client;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The platform's own TabHost and TabSpec run (tab views in the TabWidget, the widget found in the
 * host's own views), in place of Robolectric's ShadowTabHost, which finds the widget through the
 * activity only and adds no tab views. Set for all tests in robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
