// Stand-in for Google Places SDK 2.x (com.google.android.libraries.places.api.Places): initialize with an API
// key, then createClient, whose requests go to the replacement server's place services
// (services/places/autocomplete/json and services/places/details/json under the JVM property onecart.servicesUrl).
package com.google.android.libraries.places.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Places {

    private static volatile String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("API Key must not be null or empty.");
        Places.apiKey = apiKey;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first.");
        return new Client(apiKey);
    }

    /** Runs each request on a worker thread and completes its Task on the main thread. */
    private static final class Client implements PlacesClient {
        private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "places");
            t.setDaemon(true);
            return t;
        });

        private final String key;

        Client(String key) {
            this.key = key;
        }

        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            return run(() -> autocomplete(request));
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            return run(() -> details(request));
        }

        private <T> Task<T> run(Callable<T> work) {
            TaskCompletionSource<T> source = new TaskCompletionSource<>();
            Handler main = new Handler(Looper.getMainLooper());
            WORKERS.execute(() -> {
                T result;
                try {
                    result = work.call();
                } catch (Exception e) {
                    Exception failure = e instanceof ApiException ? e
                            : new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(e.getMessage())));
                    main.post(() -> source.setException(failure));
                    return;
                }
                main.post(() -> source.setResult(result));
            });
            return source.getTask();
        }

        FindAutocompletePredictionsResponse autocomplete(FindAutocompletePredictionsRequest request) throws ApiException {
            StringBuilder query = new StringBuilder("input=").append(encode(request.getQuery()));
            if (request.getCountry() != null) query.append("&components=").append(encode("country:" + request.getCountry()));
            if (request.getTypeFilter() != null) query.append("&types=").append(encode(request.getTypeFilter().name().toLowerCase(Locale.ROOT)));
            RectangularBounds bias = request.getLocationBias();
            if (bias != null) {
                LatLng sw = bias.getSouthwest(), ne = bias.getNortheast();
                query.append("&locationbias=").append(encode("rectangle:" + sw.latitude + "," + sw.longitude
                        + "|" + ne.latitude + "," + ne.longitude));
            }
            if (request.getSessionToken() != null) query.append("&sessiontoken=").append(encode(request.getSessionToken().toString()));
            JsonObject answer = get("services/places/autocomplete/json", query);
            String status = string(answer, "status");
            List<AutocompletePrediction> predictions = new ArrayList<>();
            if ("ZERO_RESULTS".equals(status)) return new FindAutocompletePredictionsResponse(predictions);
            if (!"OK".equals(status)) throw failure(status, answer);
            JsonArray found = answer.has("predictions") ? answer.getAsJsonArray("predictions") : new JsonArray();
            for (JsonElement e : found) {
                JsonObject p = e.getAsJsonObject();
                List<int[]> matched = new ArrayList<>();
                if (p.has("matched_substrings")) {
                    for (JsonElement m : p.getAsJsonArray("matched_substrings")) {
                        JsonObject s = m.getAsJsonObject();
                        matched.add(new int[]{s.get("offset").getAsInt(), s.get("length").getAsInt()});
                    }
                }
                predictions.add(new AutocompletePrediction(string(p, "place_id"), string(p, "description"), matched));
            }
            return new FindAutocompletePredictionsResponse(predictions);
        }

        FetchPlaceResponse details(FetchPlaceRequest request) throws ApiException {
            StringBuilder query = new StringBuilder("place_id=").append(encode(request.getPlaceId()));
            JsonObject answer = get("services/places/details/json", query);
            String status = string(answer, "status");
            if (!"OK".equals(status) || !answer.has("result")) throw failure(status, answer);
            JsonObject r = answer.getAsJsonObject("result");
            List<Place.Field> fields = request.getPlaceFields();
            LatLng latLng = null;
            if (fields.contains(Place.Field.LAT_LNG) && r.has("geometry")) {
                JsonObject location = r.getAsJsonObject("geometry").getAsJsonObject("location");
                latLng = new LatLng(location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
            }
            return new FetchPlaceResponse(new Place(
                    fields.contains(Place.Field.ID) ? string(r, "place_id") : null,
                    fields.contains(Place.Field.NAME) ? string(r, "name") : null,
                    fields.contains(Place.Field.ADDRESS) ? string(r, "formatted_address") : null,
                    latLng));
        }

        private JsonObject get(String path, StringBuilder query) throws ApiException {
            String root = System.getProperty("onecart.servicesUrl", "http://localhost:8080/");
            if (!root.endsWith("/")) root += "/";
            query.append("&key=").append(encode(key));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(root + path + "?" + query).openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                int code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : read(in);
                if (code != 200) {
                    throw new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, "HTTP " + code + " " + body));
                }
                return new JsonParser().parse(body).getAsJsonObject();
            } catch (IOException e) {
                throw new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, String.valueOf(e.getMessage())));
            } catch (RuntimeException e) {
                throw new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, "Bad answer: " + e.getMessage()));
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        private static ApiException failure(String status, JsonObject answer) {
            int code = "INVALID_REQUEST".equals(status) ? CommonStatusCodes.DEVELOPER_ERROR : CommonStatusCodes.ERROR;
            String message = answer.has("error_message") ? status + ": " + string(answer, "error_message") : status;
            return new ApiException(new Status(code, message));
        }

        private static String string(JsonObject o, String name) {
            JsonElement e = o.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        private static String encode(String s) {
            try {
                return URLEncoder.encode(s == null ? "" : s, "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String read(InputStream in) throws IOException {
            try (InputStream input = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}
