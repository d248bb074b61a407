package za.co.garnero.onecart.server;

final class AddressApi {

    private AddressApi() {
    }

    static void register(Router router) {
    }
}
