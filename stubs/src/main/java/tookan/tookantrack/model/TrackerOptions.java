// Stand-in for Tookan's tracking SDK (tookan.tookantrack): the tracker's options.
package tookan.tookantrack.model;

public class TrackerOptions {
    private int pathUpdateTimer = 5000;

    /** How often, in milliseconds, the tracker asks the tracking service for the task (at least 500). */
    public void setPathUpdateTimer(int pathUpdateTimer) {
        this.pathUpdateTimer = Math.max(500, pathUpdateTimer);
    }

    public int getPathUpdateTimer() {
        return pathUpdateTimer;
    }
}
