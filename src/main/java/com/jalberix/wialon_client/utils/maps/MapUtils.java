package com.jalberix.wialon_client.utils.maps;

public class MapUtils {

    /** The scale the tile server renders the platform's map at for a screen density: 1 to 4. */
    public static int getDensityConstant(float density) {
        return Math.max(1, Math.min(4, Math.round(density)));
    }
}
