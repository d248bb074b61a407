// Stand-in for Tookan's tracking SDK (tookan.tookantrack): a Google Directions answer (from the replacement
// server's services/tracking/directions/json), read with Gson.
package tookan.tookantrack.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class RouteModel {
    public String status;
    public List<Route> routes;

    public static class Route {
        public List<Leg> legs;
        public EncodedPolyline overview_polyline;
    }

    public static class Leg {
        public Value distance;
        public Value duration;
    }

    public static class Value {
        public long value;
        public String text;
    }

    public static class EncodedPolyline {
        public String points;
    }

    private Route first() {
        return routes == null || routes.isEmpty() ? null : routes.get(0);
    }

    /** Minutes to drive the first route, rounded up, as text; "--" when the answer has no route. */
    public String getEta() {
        Route route = first();
        if (route == null || route.legs == null) return "--";
        long seconds = 0;
        for (Leg leg : route.legs) if (leg.duration != null) seconds += leg.duration.value;
        return String.valueOf((seconds + 59) / 60);
    }

    /** The first route's overview line, or null when the answer has no route. */
    public PolylineOptions getPolylines(Context context) {
        Route route = first();
        if (route == null || route.overview_polyline == null || route.overview_polyline.points == null) return null;
        return new PolylineOptions().addAll(decode(route.overview_polyline.points));
    }

    /** Google's encoded polyline format. */
    private static List<LatLng> decode(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        long lat = 0;
        long lng = 0;
        while (index < encoded.length()) {
            long[] delta = new long[2];
            for (int k = 0; k < 2; k++) {
                long result = 0;
                int shift = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20 && index < encoded.length());
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
