package za.co.garnero.onecart.server;

final class PaymentApi {

    private PaymentApi() {
    }

    static void register(Router router) {
    }
}
