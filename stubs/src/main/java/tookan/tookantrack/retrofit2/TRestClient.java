// Stand-in for Tookan's tracking SDK (tookan.tookantrack): its REST client. The Directions call goes to the
// replacement server's services/tracking/directions/json over HttpURLConnection and is read with Gson; the
// server root is the system property onecart.servicesUrl (default http://localhost:8080/).
package tookan.tookantrack.retrofit2;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import tookan.tookantrack.model.RouteModel;

public final class TRestClient {

    /** The Google APIs the tracker uses. */
    public interface GoogleApiInterface {
        /** A driving route through the params' origin, waypoints and destination. */
        Call<RouteModel> getWaypointsDirectionApi(Map<String, String> params);
    }

    /** An HTTP answer: its code and body text. */
    public static final class Answer {
        public final int code;
        public final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "TRestClient");
        thread.setDaemon(true);
        return thread;
    });

    private TRestClient() {
    }

    public static GoogleApiInterface getGoogleApiInterface() {
        return DirectionsCall::new;
    }

    /** The server root, ending in "/". */
    public static String servicesUrl() {
        String root = System.getProperty("onecart.servicesUrl", "http://localhost:8080/");
        return root.endsWith("/") ? root : root + "/";
    }

    /** GETs a path below the server root (with its query) and answers the code and body; blocks. */
    public static Answer get(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(servicesUrl() + pathAndQuery).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                } finally {
                    in.close();
                }
            }
            return new Answer(code, out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** A query value or path segment, URL-encoded ("|" as %7C, a space as %20). */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** One Directions request, run once, as a retrofit Call; enqueue answers on the main thread. */
    private static final class DirectionsCall implements Call<RouteModel> {
        private final Map<String, String> params;
        private volatile boolean executed;
        private volatile boolean canceled;

        DirectionsCall(Map<String, String> params) {
            this.params = new LinkedHashMap<>(params);
        }

        private String pathAndQuery() {
            StringBuilder sb = new StringBuilder("services/tracking/directions/json");
            char separator = '?';
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append(separator).append(encode(e.getKey())).append('=')
                        .append(encode(e.getValue() == null ? "" : e.getValue()));
                separator = '&';
            }
            return sb.toString();
        }

        private synchronized void markExecuted() {
            if (executed) throw new IllegalStateException("Already executed.");
            executed = true;
        }

        @Override
        public Response<RouteModel> execute() throws IOException {
            markExecuted();
            return run();
        }

        private Response<RouteModel> run() throws IOException {
            if (canceled) throw new IOException("Canceled");
            Answer answer = get(pathAndQuery());
            if (canceled) throw new IOException("Canceled");
            if (answer.code >= 200 && answer.code < 300) {
                try {
                    return Response.success(answer.code, new Gson().fromJson(answer.body, RouteModel.class));
                } catch (JsonParseException e) {
                    throw new IOException("Unreadable directions answer", e);
                }
            }
            if (answer.code >= 400) {
                return Response.error(answer.code,
                        ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), answer.body));
            }
            throw new IOException("Unexpected HTTP " + answer.code + " from the directions service");
        }

        @Override
        public void enqueue(Callback<RouteModel> callback) {
            markExecuted();
            Handler main = new Handler(Looper.getMainLooper());
            NETWORK.execute(() -> {
                try {
                    Response<RouteModel> response = run();
                    main.post(() -> callback.onResponse(this, response));
                } catch (Throwable t) {
                    main.post(() -> callback.onFailure(this, t));
                }
            });
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @SuppressWarnings("MethodDoesntCallSuperMethod")
        @Override
        public Call<RouteModel> clone() {
            return new DirectionsCall(params);
        }

        @Override
        public Request request() {
            return new Request.Builder().url(servicesUrl() + pathAndQuery()).build();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }
}
