// Stand-in for Tookan's tracking SDK (tookan.tookantrack): the tracker's callbacks, all on the main thread.
package tookan.tookantrack.callback;

import tookan.tookantrack.model.Job;
import tookan.tookantrack.model.LocDetails;

public interface TrackListener {
    /** The first answer about the task arrived. */
    void onSuccess();

    /** The task's status changed. */
    void onStatusUpdate();

    /** The task could not be tracked (or tracking failed for a while). */
    void onFailure(String message);

    /** Tracking began. */
    void onStarted();

    /** The agent's location: after the first job details, then whenever it moves. */
    void onLocationUpdate(LocDetails locDetails);

    /** The task's details: first, and whenever they change; isAgentUpdated when the agent changed. */
    void onJobDetailsReceived(Job jobDetails, boolean isAgentUpdated);
}
