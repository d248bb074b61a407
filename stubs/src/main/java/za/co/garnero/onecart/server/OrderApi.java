package za.co.garnero.onecart.server;

final class OrderApi {

    private OrderApi() {
    }

    static void register(Router router) {
    }
}
