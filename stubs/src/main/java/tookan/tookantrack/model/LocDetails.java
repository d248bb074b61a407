// Stand-in for Tookan's tracking SDK (tookan.tookantrack): a location of the task's agent.
package tookan.tookantrack.model;

public class LocDetails {
    public Double lat;
    public Double lng;

    public LocDetails(Double lat, Double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
