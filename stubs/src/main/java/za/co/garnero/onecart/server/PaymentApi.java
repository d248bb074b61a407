package za.co.garnero.onecart.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Paying for orders, the wallet and its payout to a bank account, and loyalty cards. The wallet is the
 * app's own balance and works for real; the card (Peach) and Ozow gateways can't be had here, so their
 * payments stay pending: a payment becomes paid only through markPaid, which only tests call.
 */
final class PaymentApi {

    private PaymentApi() {
    }

    static void register(Router router) {
        router.add("POST", Router.BASE, "pay", PaymentApi::pay);
        router.add("POST", Router.BASE, "notify", PaymentApi::notifyPaid);
        router.add("GET", Router.BASE, "ozow/pay/{checkoutID}", PaymentApi::ozowPage);
        router.add("GET", Router.BASE, "ozow/thanks/{checkoutID}", PaymentApi::ozowThanks);
        router.add("GET", Router.BASE, "ozow/cancelpage/{checkoutID}", PaymentApi::ozowCancel);
        router.add("POST", Router.BASE, "getWalletBalance", PaymentApi::walletBalance);
        router.add("POST", Router.BASE, "getAllTransactions", PaymentApi::transactions);
        router.add("POST", Router.BASE, "getBanks", PaymentApi::banks);
        router.add("POST", Router.BASE, "getCustomerBankAccount", PaymentApi::bankAccount);
        router.add("POST", Router.BASE, "addBankAccount", PaymentApi::addBankAccount);
        router.add("POST", Router.BASE, "payOutCustomer", PaymentApi::payOut);
        router.add("POST", Router.BASE, "Front_API_getUpdateAllLoyaltydata", PaymentApi::updateAllLoyalty);
        router.add("GET", Router.SLS, "customer/cards/loyalty", PaymentApi::loyaltyCards);
        router.add("PUT", Router.SLS, "customer/card/loyalty", PaymentApi::updateLoyaltyCard);
    }

    /** Marks the order's pending payment paid, as the gateway would; false if it has none. Only tests call it. */
    static boolean markPaid(Db db, int orderID) {
        synchronized (db) {
            Db.Payment payment = null;
            for (Db.Payment p : db.payments) if (p.orderID == orderID && "pending".equals(p.status)) payment = p;
            if (payment == null) return false;
            payment.status = "paid";
            return true;
        }
    }

    // Paying for an order

    /**
     * PaymentReq: pays what is still due on the session customer's order. wallet pays it all from the
     * balance (refused when the balance is short); walletpeach and walletipay take min(balance, due)
     * from the wallet once the order is paid; the rest is a pending card (peach) or Ozow (ipay) payment,
     * answered with a checkout id (PeachBaseResponse) or the payment page's URL (OzowResponse).
     */
    static void pay(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        String type = c.str("paymentType");
        Db.Order order = c.db.order(Json.whole(c.str("orderID")));
        Db.Customer customer = c.db.customer(session.customerID);
        if (order == null || order.customerID != session.customerID) {
            c.base("404", "This order could not be found.", null);
            return;
        }
        if (!type.matches("wallet|peach|walletpeach|ipay|walletipay")) {
            c.base("400", "Please choose a payment method.", null);
            return;
        }
        if (order.isPaid != 0) {
            c.base("400", "This order has already been paid.", null);
            return;
        }
        double due = Json.money(order.netAmount - order.paidTotal);
        double fromWallet = type.startsWith("wallet") ? Math.min(Json.money(customer.walletBalance), due) : 0;
        if (type.equals("wallet") && fromWallet < due) {
            c.base("400", "Your wallet balance of R" + money(customer.walletBalance)
                    + " does not cover the order total of R" + money(due) + ". Please choose another payment method.", null);
            return;
        }
        c.db.payments.removeIf(p -> p.orderID == order.orderID && "pending".equals(p.status));
        Db.Payment payment = new Db.Payment();
        payment.orderID = order.orderID;
        payment.type = type;
        payment.amount = due;
        payment.walletAmount = fromWallet;
        if (!type.equals("wallet")) payment.checkoutID = UUID.randomUUID().toString().replace("-", "");
        c.db.payments.add(payment);
        order.paymentType = type;
        if (fromWallet >= due) {
            payment.status = "paid";
            settle(c.db, payment);
        }
        if (type.equals("wallet")) {
            c.base("200", "Your order has been paid from your wallet.",
                    Json.obj("orderID", order.orderID, "netAmount", order.netAmount));
        } else if (type.endsWith("peach")) {
            c.json(200, Json.obj("status", "200", "message", "Success", "details", Json.obj("id", payment.checkoutID,
                    "result", Json.obj("code", "000.200.100", "description", "successfully created checkout"),
                    "buildNumber", "replacement-backend", "timestamp", now(), "ndc", payment.checkoutID)));
        } else {
            c.json(200, Json.obj("status", "200", "message", "Success", "details", c.url("ozow/pay/" + payment.checkoutID)));
        }
    }

    /** NotifyReq: success, and the order paid, only when the card payment has been marked paid; else status "400". */
    static void notifyPaid(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        Db.Payment payment = byCheckout(c.db, c.str("checkoutID"));
        Db.Order order = payment == null ? null : c.db.order(payment.orderID);
        if (order == null || order.customerID != session.customerID || order.orderID != Json.whole(c.str("orderID"))) {
            c.base("404", "This payment could not be found.", null);
            return;
        }
        if (!"paid".equals(payment.status)) {
            c.base("400", "Your card payment has not been completed. The order is not paid yet.", null);
            return;
        }
        settle(c.db, payment);
        c.base("200", "Your payment has been received.", Json.obj("orderID", order.orderID, "netAmount", order.netAmount));
    }

    /**
     * The Ozow payment page OzowResponse hands out: for a paid payment it settles the order and
     * redirects to /thanks; otherwise it shows the payment as pending with a link to /cancelpage.
     */
    static void ozowPage(Call c) throws Exception {
        String id = c.params.get("checkoutID");
        Db.Payment payment = byCheckout(c.db, id);
        if (payment == null) {
            html(c, 404, "Payment not found", "<p>This payment could not be found.</p>", null);
            return;
        }
        if ("paid".equals(payment.status)) {
            settle(c.db, payment);
            String thanks = c.url("ozow/thanks/" + id);
            html(c, 200, "Payment received", "<p>Payment received. <a href=\"" + thanks + "\">Continue</a></p>", thanks);
            return;
        }
        html(c, 200, "Payment pending", "<p>Order #" + payment.orderID + ": R" + money(payment.amount - payment.walletAmount)
                + " by instant EFT.</p><p>Your payment is pending.</p><p><a href=\"" + c.url("ozow/pay/" + id)
                + "\">Check again</a></p><p><a href=\"" + c.url("ozow/cancelpage/" + id) + "\">Cancel payment</a></p>", null);
    }

    static void ozowThanks(Call c) throws Exception {
        Db.Payment payment = byCheckout(c.db, c.params.get("checkoutID"));
        boolean paid = payment != null && "paid".equals(payment.status);
        html(c, 200, paid ? "Thank you" : "Payment pending",
                paid ? "<p>Thank you, your payment has been received.</p>" : "<p>This payment has not been received.</p>", null);
    }

    static void ozowCancel(Call c) throws Exception {
        html(c, 200, "Payment cancelled", "<p>Your payment was cancelled; the order is not paid.</p>", null);
    }

    // Wallet

    static void walletBalance(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        c.baseOk(Json.obj("balance", Json.money(c.db.customer(session.customerID).walletBalance)));
    }

    /** TransactionsResponse: the customer's wallet transactions, newest first. */
    static void transactions(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        List<Db.WalletTransaction> own = new ArrayList<>();
        for (Db.WalletTransaction t : c.db.transactions) if (t.customerID == session.customerID) own.add(0, t);
        own.sort((a, b) -> b.date.compareTo(a.date));
        JsonArray list = new JsonArray();
        for (Db.WalletTransaction t : own) {
            list.add(Json.obj("amount", t.amount, "oderID", t.orderID, "tdate", t.date, "description", t.description,
                    "details", t.details));
        }
        c.json(200, Json.obj("status", "200", "message", "Success", "transactions", list));
    }

    /** BanksResponse: the banks a payout can go to. */
    static void banks(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        JsonArray list = new JsonArray();
        for (Db.Bank b : c.db.banks) {
            list.add(Json.obj("bankID", b.bankID, "bankName", b.bankName, "branchCode", b.branchCode,
                    "accNumber", "", "accHolderName", ""));
        }
        c.json(200, Json.obj("status", "200", "message", "Success", "banks", list));
    }

    /** BankAccountResponse: the saved account, or status "404" when there is none. The session is in the body. */
    static void bankAccount(Call c) throws Exception {
        Db.Session session = bodySession(c);
        if (session == null) return;
        Db.BankAccount account = account(c.db, session.customerID);
        if (account == null) {
            c.json(200, Json.obj("status", "404", "message", "No bank account has been saved.", "results", null));
            return;
        }
        c.json(200, Json.obj("status", "200", "message", "Success", "results", accountView(account)));
    }

    /** SaveBankDetailsReq: saves (or replaces) the customer's payout account at one of the banks. */
    static void addBankAccount(Call c) throws Exception {
        Db.Session session = bodySession(c);
        if (session == null) return;
        Db.Bank bank = null;
        for (Db.Bank b : c.db.banks) if (b.bankID == c.integer("bankID")) bank = b;
        String holder = c.str("accHolderName").trim();
        String number = c.str("accNumber").trim();
        if (bank == null) {
            c.base("400", "Please select a bank.", null);
            return;
        }
        if (holder.isEmpty() || number.isEmpty()) {
            c.base("400", holder.isEmpty() ? "Enter account holder name." : "Enter account number.", null);
            return;
        }
        Db.BankAccount account = account(c.db, session.customerID);
        if (account == null) {
            account = new Db.BankAccount();
            account.customerID = session.customerID;
            c.db.bankAccounts.add(account);
        }
        account.bankID = bank.bankID;
        account.bankName = bank.bankName;
        account.branchCode = bank.branchCode;
        account.accHolderName = holder;
        account.accNumber = number;
        c.base("200", "Your bank details have been saved.", accountView(account));
    }

    /** PayOutCustomerResponse: pays the whole balance to the saved account (a Debit); "404" without one, "400" at zero. */
    static void payOut(Call c) throws Exception {
        Db.Session session = bodySession(c);
        if (session == null) return;
        Db.Customer customer = c.db.customer(session.customerID);
        Db.BankAccount account = account(c.db, session.customerID);
        double balance = Json.money(customer.walletBalance);
        if (account == null) {
            c.json(200, Json.obj("status", "404", "message", "Please add your bank details first."));
            return;
        }
        if (balance <= 0) {
            c.json(200, Json.obj("status", "400", "message", "There is nothing in your wallet to pay out."));
            return;
        }
        debit(c.db, customer, balance, "0", "Payout to customer");
        String last = account.accNumber.length() > 4 ? account.accNumber.substring(account.accNumber.length() - 4) : account.accNumber;
        c.json(200, Json.obj("status", "200", "message", "R" + money(balance) + " will be paid into your "
                + account.bankName + " account ending " + last + "."));
    }

    // Loyalty cards

    /** Every card type, with the customer's number for it (null when none). HTTP 200 with a BaseResponse. */
    static void loyaltyCards(Call c) throws Exception {
        Db.Session session = c.legacySession();
        if (session == null) return;
        c.base("200", "Success", cards(c, session.customerID));
    }

    /** LoyaltyCard: sets the number of the card type (loyaltyCardTypeID); a blank number removes it. Answers the full list. */
    static void updateLoyaltyCard(Call c) throws Exception {
        Db.Session session = c.legacySession();
        if (session == null) return;
        int typeID = c.integer("loyaltyCardTypeID");
        if (type(c.db, typeID) == null) {
            c.json(404, Json.obj("status", "404", "message", "This loyalty card could not be found.", "total_records", 0,
                    "details", null));
            return;
        }
        setCard(c.db, session.customerID, typeID, c.str("cardNumber"));
        c.base("200", "Your loyalty card has been saved.", cards(c, session.customerID));
    }

    /** {"carddata":[{cardID, cardNumber}]}: sets each card's number, cardID being the LoyaltyCard ID (its type id). */
    static void updateAllLoyalty(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        JsonElement data = c.body().get("carddata");
        if (data != null && data.isJsonArray()) {
            for (JsonElement card : data.getAsJsonArray()) {
                if (!card.isJsonObject()) continue;
                int typeID = Json.integer(card.getAsJsonObject(), "cardID");
                if (type(c.db, typeID) != null) setCard(c.db, session.customerID, typeID, Json.str(card.getAsJsonObject(), "cardNumber"));
            }
        }
        c.baseOk(cards(c, session.customerID));
    }

    // Helpers

    /** Sets the order paid in full once its payment is paid: its wallet part is taken, it takes its place in the slot, and the cart it was made from is emptied. */
    private static void settle(Db db, Db.Payment payment) {
        Db.Order order = db.order(payment.orderID);
        if (order == null || order.isPaid != 0) return;
        if (payment.walletAmount > 0) {
            debit(db, db.customer(order.customerID), payment.walletAmount, String.valueOf(order.orderID), "Payment for order #" + order.orderID);
        }
        order.paidTotal = Json.money(order.paidTotal + payment.amount);
        order.isPaid = 1;
        db.bookings.merge(order.timeslot, 1, Integer::sum);
        Db.Cart cart = db.cart(order.customerID);
        cart.items.clear();
        cart.couponCode = "";
    }

    private static void debit(Db db, Db.Customer customer, double amount, String orderID, String description) {
        customer.walletBalance = Json.money(customer.walletBalance - amount);
        Db.WalletTransaction t = new Db.WalletTransaction();
        t.customerID = customer.customerID;
        t.amount = Json.money(amount);
        t.orderID = orderID;
        t.date = now();
        t.description = description;
        t.details = "Debit";
        db.transactions.add(t);
    }

    private static Db.Payment byCheckout(Db db, String checkoutID) {
        for (Db.Payment p : db.payments) if (checkoutID != null && checkoutID.equals(p.checkoutID)) return p;
        return null;
    }

    /** The session named by the body's session (the bank account calls send no header), or null after status "201". */
    private static Db.Session bodySession(Call c) throws IOException {
        Db.Session session = c.db.session(c.str("session"));
        if (session == null) c.base("201", "Your session has expired. Please sign in again.", null);
        return session;
    }


    private static Db.BankAccount account(Db db, int customerID) {
        for (Db.BankAccount a : db.bankAccounts) if (a.customerID == customerID) return a;
        return null;
    }

    private static JsonObject accountView(Db.BankAccount a) {
        return Json.obj("bankID", a.bankID, "bankName", a.bankName, "branchCode", a.branchCode,
                "accNumber", a.accNumber, "accHolderName", a.accHolderName);
    }

    private static Db.LoyaltyCardType type(Db db, int typeID) {
        for (Db.LoyaltyCardType t : db.loyaltyCardTypes) if (t.loyaltyCardTypeID == typeID) return t;
        return null;
    }

    private static void setCard(Db db, int customerID, int typeID, String number) {
        db.customerCards.removeIf(card -> card.customerID == customerID && card.loyaltyCardTypeID == typeID);
        if (number.trim().isEmpty()) return;
        Db.CustomerCard card = new Db.CustomerCard();
        card.customerID = customerID;
        card.loyaltyCardTypeID = typeID;
        card.cardNumber = number.trim();
        db.customerCards.add(card);
    }

    /** LoyaltyCard for every card type: ID is the type's id, cardNumber the customer's number or null. */
    private static JsonArray cards(Call c, int customerID) {
        JsonArray list = new JsonArray();
        for (Db.LoyaltyCardType t : c.db.loyaltyCardTypes) {
            Db.CustomerCard card = null;
            for (Db.CustomerCard cc : c.db.customerCards) {
                if (cc.customerID == customerID && cc.loyaltyCardTypeID == t.loyaltyCardTypeID) card = cc;
            }
            list.add(Json.obj("ID", t.loyaltyCardTypeID, "name", t.name,
                    "loyaltyCardID", card == null ? "" : customerID + "-" + t.loyaltyCardTypeID,
                    "loyaltyCardTypeID", String.valueOf(t.loyaltyCardTypeID), "loyaltyCardType", t.loyaltyCardType,
                    "nickname", t.nickname, "cardNumber", card == null ? null : card.cardNumber,
                    "imgURL", c.url("images/loyalty-" + t.loyaltyCardTypeID + ".png")));
        }
        return list;
    }

    /** A small HTML page; with a redirect URL it moves on there at once. */
    private static void html(Call c, int code, String title, String body, String redirect) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + (redirect == null ? "" : "<meta http-equiv=\"refresh\" content=\"0;url=" + redirect + "\">")
                + "</head><body><h2>" + title + "</h2>" + body + "</body></html>";
        c.bytes(code, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String money(double amount) {
        return String.format(Locale.ENGLISH, "%.2f", amount);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
