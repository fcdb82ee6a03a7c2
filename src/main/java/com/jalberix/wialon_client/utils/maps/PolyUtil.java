package com.jalberix.wialon_client.utils.maps;

/**
 * Decodes a track packed in the encoded polyline format: per point the latitude and then the
 * longitude, each as the difference to the previous point in 1e-5 degrees, zigzag-signed and
 * written in 5-bit groups (low first, 0x20 set on all but the last), each plus 63 as a character.
 */
public class PolyUtil {

    public static LatLngComp decode(String encodedPath) {
        int length = encodedPath.length();
        double[] lats = new double[length / 2];
        double[] lons = new double[length / 2];
        int count = 0;
        int index = 0;
        long lat = 0;
        long lon = 0;
        while (index < length) {
            long[] value = new long[2];
            for (int i = 0; i < 2; i++) {
                long result = 0;
                int shift = 0;
                int b;
                do {
                    b = encodedPath.charAt(index++) - 63;
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += value[0];
            lon += value[1];
            lats[count] = lat * 1e-5;
            lons[count] = lon * 1e-5;
            count++;
        }
        return new LatLngComp(lats, lons, count);
    }
}
