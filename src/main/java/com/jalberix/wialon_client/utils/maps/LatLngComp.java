package com.jalberix.wialon_client.utils.maps;

/**
 * A decoded track with its bounds; the map parts give it its members.
 */
public class LatLngComp {
}
