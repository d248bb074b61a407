package za.co.garnero.onecart.server;

final class ServicesApi {

    private ServicesApi() {
    }

    static void register(Router router) {
    }
}
