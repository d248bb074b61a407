package za.co.garnero.onecart.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes a request by API (BASE at the root, SLS under /serverless/, SANITY under
 * /sanity/v1/data/query/), method and path; {name} segments become path parameters.
 */
final class Router {

    static final String BASE = "";
    static final String SLS = "serverless/";
    static final String SANITY = "sanity/v1/data/query/";

    interface Handler {
        void handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.segments = path.split("/");
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    void add(String method, String api, String path, Handler handler) {
        routes.add(new Route(method, api + path, handler));
    }

    void dispatch(Call call) throws Exception {
        String[] parts = call.path.split("/");
        for (Route route : routes) {
            if (!route.method.equals(call.method) || route.segments.length != parts.length) continue;
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                String segment = route.segments[i];
                if (segment.startsWith("{")) {
                    call.params.put(segment.substring(1, segment.length() - 1), parts[i]);
                } else {
                    match = segment.equals(parts[i]);
                }
            }
            if (match) {
                route.handler.handle(call);
                return;
            }
        }
        if (call.method.equals("GET") && call.path.startsWith("images/")) {
            call.image(call.path.substring("images/".length()));
            return;
        }
        call.json(404, Json.obj("message", "No such endpoint: " + call.method + " /" + call.path, "details", null));
    }
}
