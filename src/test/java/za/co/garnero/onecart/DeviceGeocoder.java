package za.co.garnero.onecart;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's geocoding service, played by the test: every Geocoder the app makes answers with those of the test's addresses that lie near the asked point. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    static List<Address> answer = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> near = new ArrayList<>();
        for (Address a : answer) {
            if (near.size() < maxResults && Math.abs(a.getLatitude() - latitude) < 0.01 && Math.abs(a.getLongitude() - longitude) < 0.01) near.add(a);
        }
        return near;
    }
}
