// Stand-in for Tookan's tracking SDK (tookan.tookantrack): the tracker. While tracking a task it polls the
// replacement server's services/tracking/tasks/{taskId} (root: system property onecart.servicesUrl, default
// http://localhost:8080/) every pathUpdateTimer ms on a background thread, and calls the TrackListener back
// on the main thread: onStarted, then onSuccess and the job details before the first location, onStatusUpdate
// when the status changes, onLocationUpdate when the agent moves, onFailure on an error. It stops by itself
// when the task is done (successful or cancelled), unknown, or its listener activity is destroyed.
package tookan.tookantrack;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tookan.tookantrack.callback.TrackListener;
import tookan.tookantrack.model.Job;
import tookan.tookantrack.model.LocDetails;
import tookan.tookantrack.model.TrackerOptions;
import tookan.tookantrack.retrofit2.TRestClient;

public class Trackio {
    private static volatile Trackio singleton;

    private final Context context;
    private final String appName;
    private final String apiKey;
    private final String userId;
    private final String mapKey;
    private final TrackerOptions trackerOptions;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile TrackListener listener;
    private Poller poller;

    private Trackio(Builder b) {
        context = b.context;
        appName = b.appName;
        apiKey = b.apiKey;
        userId = b.userId;
        mapKey = b.mapKey;
        trackerOptions = b.trackerOptions;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    /** Sets the instance get() answers; only once. */
    public static void setSingletonInstance(Trackio trackio) {
        if (trackio == null) throw new IllegalArgumentException("Trackio must not be null.");
        synchronized (Trackio.class) {
            if (singleton != null) throw new IllegalStateException("Singleton instance already exists.");
            singleton = trackio;
        }
    }

    public static Trackio get() {
        Trackio trackio = singleton;
        if (trackio == null) throw new IllegalStateException("Trackio is not initialized: call setSingletonInstance.");
        return trackio;
    }

    public void setTrackerCallback(TrackListener listener) {
        this.listener = listener;
    }

    /** Starts tracking the task (ending any tracking before it); trackingType is kept for the SDK's shape. */
    public synchronized void startTrackerLocation(int trackingType, String taskId) {
        stopTrackingLocation();
        Poller p = new Poller(taskId == null ? "" : taskId.trim());
        poller = p;
        p.start();
    }

    public synchronized void stopTrackingLocation() {
        if (poller != null) {
            poller.cancelled = true;
            poller.interrupt();
            poller = null;
        }
    }

    /** The other stops on the agent's way to the task: the tracking service reports none. */
    public List<Job> getWaypoints() {
        return new ArrayList<>();
    }

    public String getAppName() {
        return appName;
    }

    public String getMapKey() {
        return mapKey;
    }

    public Context getContext() {
        return context;
    }

    public static class Builder {
        private final Context context;
        private String appName = "";
        private String apiKey = "";
        private String userId = "";
        private String mapKey = "";
        private TrackerOptions trackerOptions = new TrackerOptions();

        public Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("Context must not be null.");
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder mapKey(String mapKey) {
            this.mapKey = mapKey;
            return this;
        }

        public Builder trackerOptions(TrackerOptions trackerOptions) {
            if (trackerOptions != null) this.trackerOptions = trackerOptions;
            return this;
        }

        public Trackio build() {
            return new Trackio(this);
        }
    }

    /** Polls one task until stopped. */
    private final class Poller extends Thread {
        private final String taskId;
        /** Set by stopTrackingLocation: nothing more is delivered. */
        volatile boolean cancelled;
        /** Set by the poller itself when the task needs no more polling; what it found is still delivered. */
        private boolean done;
        private Job lastJob;
        private LocDetails lastLocation;
        private boolean failing;

        Poller(String taskId) {
            super("Trackio-" + taskId);
            this.taskId = taskId;
            setDaemon(true);
        }

        @Override
        public void run() {
            deliver(TrackListener::onStarted);
            if (taskId.isEmpty()) {
                deliver(l -> l.onFailure("A task id is needed to track a delivery."));
                return;
            }
            while (!cancelled && !done) {
                poll();
                if (cancelled || done) return;
                try {
                    Thread.sleep(trackerOptions.getPathUpdateTimer());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void poll() {
            TRestClient.Answer answer;
            JsonObject body;
            try {
                answer = TRestClient.get("services/tracking/tasks/" + TRestClient.encode(taskId));
                JsonElement parsed = new JsonParser().parse(answer.body.isEmpty() ? "{}" : answer.body);
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (IOException | RuntimeException e) {
                if (!failing) {
                    String message = e.getMessage() == null ? "Could not reach the tracking service." : e.getMessage();
                    deliver(l -> l.onFailure(message));
                }
                failing = true;
                return;
            }
            JsonElement data = body.get("data");
            if (answer.code != 200 || data == null || !data.isJsonObject()) {
                JsonElement m = body.get("message");
                String message = m != null && !m.isJsonNull() ? m.getAsString() : "Tracking failed (HTTP " + answer.code + ").";
                if (answer.code >= 400 && answer.code < 500) done = true;
                if (!failing || done) deliver(l -> l.onFailure(message));
                failing = true;
                return;
            }
            JsonObject d = data.getAsJsonObject();
            Job job = Job.from(d);
            LocDetails location = new LocDetails(number(d, "fleet_latitude"), number(d, "fleet_longitude"));
            boolean first = lastJob == null;
            boolean jobChanged = first || !same(lastJob, job);
            boolean agentUpdated = !first && !(Objects.equals(lastJob.fleet_name, job.fleet_name)
                    && Objects.equals(lastJob.fleet_phone, job.fleet_phone));
            boolean statusChanged = !first && lastJob.jobStatus != job.jobStatus;
            boolean moved = location.lat != null && location.lng != null && (lastLocation == null
                    || !location.lat.equals(lastLocation.lat) || !location.lng.equals(lastLocation.lng));
            failing = false;
            lastJob = job;
            if (moved) lastLocation = location;
            if (job.jobStatus == 2 || job.jobStatus == 9) done = true;
            deliver(l -> {
                if (first) l.onSuccess();
                if (jobChanged) l.onJobDetailsReceived(job, agentUpdated);
                if (statusChanged) l.onStatusUpdate();
                if (moved) l.onLocationUpdate(location);
            });
        }

        private boolean same(Job a, Job b) {
            return a.jobStatus == b.jobStatus && Objects.equals(a.fleet_name, b.fleet_name)
                    && Objects.equals(a.fleet_phone, b.fleet_phone) && Objects.equals(a.license, b.license)
                    && Objects.equals(a.jobAddress, b.jobAddress) && Objects.equals(a.latitude, b.latitude)
                    && Objects.equals(a.longitude, b.longitude);
        }

        private Double number(JsonObject o, String name) {
            JsonElement e = o.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsDouble();
        }

        /** Calls the listener on the main thread, unless tracking was stopped or its activity is gone. */
        private void deliver(Delivery delivery) {
            main.post(() -> {
                if (cancelled) return;
                TrackListener l = listener;
                if (l == null) return;
                if (l instanceof Activity && ((Activity) l).isDestroyed()) {
                    synchronized (Trackio.this) {
                        if (poller == this) stopTrackingLocation();
                    }
                    cancelled = true;
                    return;
                }
                delivery.to(l);
            });
        }
    }

    private interface Delivery {
        void to(TrackListener listener);
    }
}
