package za.co.garnero.onecart.server;

final class AccountApi {

    private AccountApi() {
    }

    static void register(Router router) {
    }
}
