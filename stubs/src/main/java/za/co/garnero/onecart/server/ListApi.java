package za.co.garnero.onecart.server;

final class ListApi {

    private ListApi() {
    }

    static void register(Router router) {
    }
}
