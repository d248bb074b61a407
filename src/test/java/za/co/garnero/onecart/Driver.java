package za.co.garnero.onecart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import za.co.garnero.onecart.server.BackendServer;

/** Shared steps of the job tests: one server per JVM, and running the app until something happens. */
final class Driver {
    private static BackendServer server;

    private Driver() {}

    /** Starts the server once per JVM and points the app at it (before any app class reads its settings). */
    static synchronized BackendServer server() throws Exception {
        if (server == null) server = BackendServer.start(0).pointAppHere();
        return server;
    }

    /** Runs the main looper (clock moving 100 ms a turn) and lets background HTTP calls finish, until the condition holds or 30 s pass. */
    static boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** Runs the app until the activity starts another one, and returns that intent (null on time-out). */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Builds and shows the activity an intent names, as the system would on startActivity. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
