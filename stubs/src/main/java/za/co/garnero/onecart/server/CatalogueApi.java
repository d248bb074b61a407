package za.co.garnero.onecart.server;

final class CatalogueApi {

    private CatalogueApi() {
    }

    static void register(Router router) {
    }
}
