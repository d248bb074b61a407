/*
 * Replacement for the app's backend, which can't be had here: a small HTTP server with an in-memory
 * store seeded from server/seed.json. It serves the API (BASEURL, at the root), the serverless API
 * (under /serverless/), the content queries (under /sanity/v1/data/query/) and placeholder images
 * (under /images/), computing every answer from the request and the stored data.
 */
package za.co.garnero.onecart.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class BackendServer {

    private final HttpServer http;
    private final Db db;
    private final Router router = new Router();

    private BackendServer(int port) throws IOException {
        db = Db.seeded();
        AccountApi.register(router);
        AddressApi.register(router);
        CatalogueApi.register(router);
        CartApi.register(router);
        ContentApi.register(router);
        OrderApi.register(router);
        PaymentApi.register(router);
        ListApi.register(router);
        ServicesApi.register(router);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    /** Starts a server on the loopback port given, or on a free one for 0. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String root() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Points the app's settings (AppConstants, RetroFitService and the library stand-ins) at this server. */
    public BackendServer pointAppHere() {
        System.setProperty("onecart.baseUrl", root());
        System.setProperty("onecart.serverlessUrl", root() + "serverless/");
        System.setProperty("onecart.sanityUrl", root() + "sanity/v1/data/query/");
        System.setProperty("onecart.servicesUrl", root());
        return this;
    }

    /** The store behind the server, for a test that sets up or checks what the app can't. */
    public Db db() {
        return db;
    }

    /** Marks the order's pending card or Ozow payment paid: billing can't be had here, so only a test does this. */
    public boolean markPaid(int orderID) {
        synchronized (db) {
            return PaymentApi.markPaid(db, orderID);
        }
    }

    /** Moves a suborder one step on, as the shopper and driver would (placed, shopping, out for delivery, delivered). */
    public boolean advance(String subOrderID) {
        synchronized (db) {
            return OrderApi.advance(db, subOrderID);
        }
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange, db);
            synchronized (db) {
                router.dispatch(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Call.send(exchange, 500, "application/json", ("{\"message\":\"" + e + "\",\"details\":null}").getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    /** Standalone: java ... BackendServer [port], 8080 by default. */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend serving " + server.root());
    }
}
