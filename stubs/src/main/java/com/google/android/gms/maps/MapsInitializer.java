// Stand-in for Google Play services maps (its renderer can't run here): gives the context whose
// resources BitmapDescriptorFactory.fromResource reads.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns Play services' code for success. */
    public static synchronized int initialize(Context context) {
        BitmapDescriptorFactory.setContext(context);
        return ConnectionResult.SUCCESS;
    }
}
