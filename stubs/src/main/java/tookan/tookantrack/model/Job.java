// Stand-in for Tookan's tracking SDK (tookan.tookantrack): a delivery task, read from the tracking service's
// services/tracking/tasks/{id} answer (its "data").
package tookan.tookantrack.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Job {
    public String jobId = "";
    /** 6 unassigned, 0 assigned, 1 started, 4 arrived, 2 successful, 9 cancelled. */
    public int jobStatus;
    public String jobStatusText = "";
    public String jobAddress = "";
    /** The delivery address's latitude and longitude, as the service wrote them. */
    public String latitude = "";
    public String longitude = "";
    public String fleet_name = "";
    public String fleet_phone = "";
    public String license = "";

    /** The delivery address. */
    public LatLng getLatLng() {
        return new LatLng(parse(latitude), parse(longitude));
    }

    /** The job in a tracking answer's data. */
    public static Job from(JsonObject data) {
        Job job = new Job();
        job.jobId = text(data, "job_id");
        job.jobStatus = data.has("job_status") && !data.get("job_status").isJsonNull() ? data.get("job_status").getAsInt() : 6;
        job.jobStatusText = text(data, "job_status_text");
        job.jobAddress = text(data, "job_address");
        job.latitude = text(data, "job_latitude");
        job.longitude = text(data, "job_longitude");
        job.fleet_name = text(data, "fleet_name");
        job.fleet_phone = text(data, "fleet_phone");
        job.license = text(data, "license");
        return job;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
