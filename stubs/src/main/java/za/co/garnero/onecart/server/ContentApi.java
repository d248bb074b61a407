package za.co.garnero.onecart.server;

final class ContentApi {

    private ContentApi() {
    }

    static void register(Router router) {
    }
}
