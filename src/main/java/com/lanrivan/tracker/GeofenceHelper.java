/*
 * Decides whether a point lies inside the work-place fence, reading the place and radius that
 * syncSettings stored in the worktime_prefs preferences.
 */
package com.lanrivan.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public class GeofenceHelper {

    /**
     * True when the point lies within fence_radius metres (default 200) of the work place that
     * syncSettings stored. False while no work place is set.
     */
    public static boolean isInsideFence(Context ctx, double lat, double lng) {
        SharedPreferences sp = ctx.getSharedPreferences("worktime_prefs", Context.MODE_PRIVATE);
        // Both coordinates must be stored. The 0f defaults below are therefore never used for the
        // place.
        if (!sp.contains("work_lat") || !sp.contains("work_lng")) return false;
        float[] dist = new float[1];
        // Gives the distance in metres on the ellipsoid. The stored coordinates are floats, so
        // they keep about seven significant digits.
        Location.distanceBetween(sp.getFloat("work_lat", 0f), sp.getFloat("work_lng", 0f), lat, lng, dist);
        // The boundary counts as inside: a point exactly at the radius gives true.
        return dist[0] <= sp.getInt("fence_radius", 200);
    }
}
