package za.co.garnero.onecart.server;

final class CartApi {

    private CartApi() {
    }

    static void register(Router router) {
    }
}
