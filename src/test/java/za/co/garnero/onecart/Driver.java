package za.co.garnero.onecart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import io.reactivex.plugins.RxJavaPlugins;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import za.co.garnero.onecart.model.RetroFitService;
import za.co.garnero.onecart.server.BackendServer;

/** Shared steps of the job tests: one server per JVM, and running the app until something happens. */
final class Driver {
    private static BackendServer server;
    /** The app's Rx work (its calls' subscriptions on the IO pool and their answers on the main thread) scheduled and not yet run. */
    private static final Set<Runnable> scheduled = ConcurrentHashMap.newKeySet();

    private Driver() {}

    /** Starts the server once per JVM and points the app at it (before any app class reads its settings). */
    static synchronized BackendServer server() throws Exception {
        if (server == null) {
            server = BackendServer.start(0).pointAppHere();
            RxJavaPlugins.setScheduleHandler(Driver::tracked);
        }
        return server;
    }

    private static Runnable tracked(Runnable work) {
        Runnable[] self = new Runnable[1];
        self[0] = () -> {
            try {
                work.run();
            } finally {
                scheduled.remove(self[0]);
            }
        };
        scheduled.add(self[0]);
        return self[0];
    }

    /**
     * Waits as a person waits for a screen: runs the main looper until the app's requests have all
     * been answered and handled, that is RetroFitService's client has no call running or queued, no
     * Rx work of the app's is pending and the main looper is idle, twice in a row (at most 30 s).
     */
    static boolean settle() {
        if (server == null) return true;
        Dispatcher calls = ReflectionHelpers.<OkHttpClient>getStaticField(RetroFitService.class, "okHttpClient").dispatcher();
        long end = System.currentTimeMillis() + 30_000;
        for (int quiet = 0; System.currentTimeMillis() < end; pause()) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = calls.runningCallsCount() + calls.queuedCallsCount() == 0 && scheduled.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            if (quiet == 2) return true;
        }
        return false;
    }

    /** The end of every test (TestApp.onTerminate): the app's last requests are answered and handled in the test that made them. */
    static void settleAtEnd() {
        boolean settled = settle();
        scheduled.clear();
        if (!settled) throw new AssertionError("the app's requests were still running 30 s after the test");
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the main looper (clock moving 100 ms a turn) and lets background HTTP calls finish, until
     * the condition holds or 30 s pass; once it holds, the test goes on only when the app has settled.
     */
    static boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return settle();
            pause();
            if (Thread.currentThread().isInterrupted()) return false;
        }
        return done.getAsBoolean() && settle();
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
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return screen;
    }
}
