package za.co.garnero.onecart.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Orders: placing one from the cart in a booked slot, the order history, cancelling, order details,
 * reordering into the cart, and rating a finished order. A suborder is the part of an order from one mall;
 * its status runs 8 placed, 4 shopping, 5 shopped, 6 out for delivery, 9 delivered; a cancelled suborder
 * gets 11 (the app shows 9 and 11 alike as finished). advance moves a suborder one step; nothing in the app
 * calls it.
 */
final class OrderApi {

    private OrderApi() {
    }

    private static final String[] SHOPPERS = {"Sipho", "Naledi", "Thabo", "Ayesha"};
    private static final String[] DRIVERS = {"Lerato", "Pieter", "Zanele", "Kagiso"};
    private static final String[] DRIVER_PHONES = {"825550141", "835550142", "845550143", "725550144"};

    static void register(Router router) {
        router.add("POST", Router.SLS, "orders/create", OrderApi::create);
        router.add("GET", Router.SLS, "orders", OrderApi::orders);
        router.add("GET", Router.SLS, "orders/cancel/reasons", OrderApi::cancelReasons);
        router.add("POST", Router.SLS, "orders/cancel", OrderApi::cancel);
        router.add("GET", Router.SLS, "orders/completed/{orderId}", OrderApi::completedDetails);
        router.add("GET", Router.SLS, "orders/completed", OrderApi::completed);
        router.add("POST", Router.SLS, "orders/reorder", OrderApi::slsReorder);
        router.add("POST", Router.BASE, "getCustomerOrderDetails", OrderApi::orderDetails);
        router.add("POST", Router.BASE, "customerReorder", OrderApi::customerReorder);
        router.add("POST", Router.BASE, "getCustomerLastOrderID", OrderApi::lastOrderID);
        router.add("POST", Router.BASE, "getLastOrderRated", OrderApi::lastOrderRated);
        router.add("POST", Router.BASE, "seenReview", OrderApi::seenReview);
        router.add("POST", Router.BASE, "getOrderReviewRating", OrderApi::reviewRating);
        router.add("POST", Router.BASE, "getCustomerReviews", OrderApi::customerReviews);
    }

    // Placing an order

    /**
     * CreateOrderRequestServerless: the order is made from the session customer's cart, one suborder per
     * mall of its stores, in the slot sent as timeslot (one of the offered slots with room left). netAmount
     * is the cart's net total plus tip and charity. The order stays unpaid until paid, and till then takes no
     * place in the slot and leaves the cart as it is, so a failed payment can be tried again.
     */
    static void create(Call c) throws Exception {
        Db.Session session = c.slsSession();
        if (session == null) return;
        Db db = c.db;
        Db.Cart cart = db.cart(session.customerID);
        CartApi.Totals t = CartApi.totals(db, cart);
        Db.Address address = db.defaultAddress(session.customerID);
        long timeslot = (long) c.number("timeslot");
        if (t.lines.isEmpty()) {
            c.sls(400, "Your cart is empty. Add some items before placing an order.", null);
            return;
        }
        if (address == null) {
            c.sls(400, "Please add a delivery address before placing an order.", null);
            return;
        }
        for (Db.Mall mall : t.deliveryFees.keySet()) {
            if (mall.isClosed != 0) {
                c.sls(400, mall.name + " is closed. Please remove its items from your cart.", null);
                return;
            }
        }
        for (List<Db.CartItem> items : t.lines.values()) {
            for (Db.CartItem item : items) {
                Db.Product p = db.product(item.productID);
                if (item.quantity > p.stock) {
                    c.sls(400, p.stock <= 0 ? p.name + " is out of stock." : "Only " + p.stock + " of " + p.name + " left in stock.", null);
                    return;
                }
            }
        }
        if (!bookable(db, timeslot)) {
            c.sls(400, "This delivery slot is no longer available. Please choose another time slot.", null);
            return;
        }
        Db.Order order = new Db.Order();
        order.orderID = db.nextId();
        order.customerID = session.customerID;
        order.bookingID = db.nextId();
        order.cartID = cart.cartID;
        order.addressID = address.addressID;
        order.timeslot = timeslot;
        order.dateCreated = now();
        String code = cart.couponCode == null ? "" : cart.couponCode;
        boolean coupon = code.isEmpty() || db.coupon(code) != null;
        order.couponCode = coupon ? code : "";
        order.referCode = coupon ? "" : code;
        order.subTotal = t.cartTotal;
        order.deliveryFee = t.deliveryFee;
        order.serviceFee = t.serviceFee;
        order.discount = t.couponDiscount;
        order.tip = Math.max(0, c.integer("tip"));
        order.charityID = c.integer("charityID");
        order.charityAmount = Json.money(Math.max(0, c.number("charityAmount")));
        order.netAmount = Json.money(t.netTotal + order.tip + order.charityAmount);
        order.deliveryInstruction = c.str("deliveryInstruction").trim();
        order.refundToWallet = !"false".equals(c.str("refundToWallet"));
        Map<Integer, Db.SubOrder> byMall = new LinkedHashMap<>();
        for (Map.Entry<Db.Shop, List<Db.CartItem>> group : t.lines.entrySet()) {
            Db.SubOrder sub = byMall.get(group.getKey().mallID);
            if (sub == null) {
                sub = new Db.SubOrder();
                sub.subOrderID = order.orderID + "-" + (byMall.size() + 1);
                sub.mallID = group.getKey().mallID;
                sub.statusID = 8;
                byMall.put(sub.mallID, sub);
                order.suborders.add(sub);
            }
            for (Db.CartItem item : group.getValue()) {
                Db.Product p = db.product(item.productID);
                Db.Product substitute = item.substituteProductID == null ? null : db.product(item.substituteProductID);
                Db.OrderLine line = new Db.OrderLine();
                line.storeID = item.storeID;
                line.productID = p.productID;
                line.name = p.name;
                line.price = p.price;
                line.regularPrice = p.regularPrice;
                line.quantity = item.quantity;
                line.foundQuantity = item.quantity;
                line.substitutionOption = item.substitutionOption;
                line.substituteProductID = item.substituteProductID;
                line.substitutionName = substitute == null ? null : substitute.name;
                line.productNote = item.productNote;
                sub.lines.add(line);
                if (order.substituteOption.isEmpty() && item.substitutionOption != null) order.substituteOption = item.substitutionOption;
            }
        }
        db.orders.add(order);
        Db.Customer customer = db.customer(session.customerID);
        if (!c.str("deviceToken").isEmpty()) customer.deviceToken = c.str("deviceToken");
        if (!c.str("deviceOS").isEmpty()) customer.deviceOS = c.str("deviceOS");
        if (!c.str("deviceName").isEmpty()) customer.deviceName = c.str("deviceName");
        if (!c.str("deviceAppVersion").isEmpty()) customer.deviceAppVersion = c.str("deviceAppVersion");
        c.sls(200, "Your order #" + order.orderID + " has been placed.", Json.obj("orderID", order.orderID, "netAmount", order.netAmount));
    }

    /** Whether the timestamp starts one of the slots offered (from today for Db.slotDays days, not started) with room left. */
    private static boolean bookable(Db db, long timeslot) {
        if (timeslot <= System.currentTimeMillis()) return false;
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        for (int i = 0; i < db.slotDays; i++) {
            for (Db.SlotTime time : db.slotTimes) {
                long start = today.plusDays(i).atTime(LocalTime.parse(time.from)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (start == timeslot) return db.bookings.getOrDefault(start, 0) < time.capacity;
            }
        }
        return false;
    }

    // Order history

    /** The customer's orders, newest first, perPage (50) to a page; the app picks the current and finished ones. */
    static void orders(Call c) throws Exception {
        Db.Session session = c.slsSession();
        if (session == null) return;
        int page = Math.max(1, Json.whole(c.query.getOrDefault("page", "1")));
        int perPage = c.query.containsKey("perPage") ? Math.max(1, Json.whole(c.query.get("perPage"))) : 50;
        List<Db.Order> own = own(c.db, session.customerID);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(own.size(), page * perPage); i++) list.add(orderView(c, own.get(i)));
        c.sls(200, "Success", list);
    }

    /** Order: OrderInfo, OrderBookingInfo and a SubOrderInfo per suborder. */
    private static JsonObject orderView(Call c, Db.Order o) {
        Db db = c.db;
        Db.Address address = address(db, o);
        double distance = 0;
        JsonArray subs = new JsonArray();
        for (Db.SubOrder s : o.suborders) {
            Db.Mall mall = db.mall(s.mallID);
            if (mall != null && address != null) distance = Math.max(distance, Db.km(address.lat, address.lng, mall.lat, mall.lng));
            subs.add(Json.obj("orderID", s.subOrderID, "orderStatusID", s.statusID, "orderStatus", statusText(s.statusID),
                    "mallID", s.mallID, "mallName", mall == null ? null : mall.name,
                    "deliveryFrom", time(o.timeslot), "deliveryTo", time(slotEnd(db, o.timeslot)),
                    "shopping", Json.obj("shoppingStarted", s.shoppingStarted, "shoppingCompleted", s.shoppingCompleted,
                            "shopperName", s.shopperName, "shopperRating", s.shopperRating, "shopperComment", s.shopperComment),
                    "delivery", Json.obj("pickupStarted", null, "pickupCompleted", null, "deliveryTaskID", s.deliveryTaskID,
                            "deliveryTrackingURL", trackingUrl(c, s), "deliveryStarted", s.deliveryStarted,
                            "deliveryCompleted", s.deliveryCompleted, "driverName", s.driverName,
                            "driverRating", s.driverRating, "driverComment", s.driverComment),
                    "seenOrderReview", s.seenOrderReview));
        }
        List<String> gateways = new ArrayList<>();
        List<Integer> gatewayIDs = new ArrayList<>();
        String type = o.paymentType == null ? "" : o.paymentType;
        if (type.startsWith("wallet")) {
            gateways.add("wallet");
            gatewayIDs.add(1);
        }
        if (type.endsWith("peach")) {
            gateways.add("peach");
            gatewayIDs.add(2);
        } else if (type.endsWith("ipay")) {
            gateways.add("ipay");
            gatewayIDs.add(3);
        }
        JsonObject info = Json.obj("couponCode", o.couponCode, "referCode", o.referCode, "deliveryFee", o.deliveryFee,
                "total", o.netAmount, "subTotal", o.subTotal, "discountAmount", o.discount, "foodForward", o.charityAmount,
                "tip", o.tip, "paidTotal", o.paidTotal,
                "shipping", address == null ? null : Json.obj("billing_lat", String.valueOf(address.lat),
                        "billing_long", String.valueOf(address.lng), "current_location", place(address)),
                "serviceFee", o.serviceFee, "isPaid", o.isPaid, "deliveryInstructions", o.deliveryInstruction,
                "cancelReason", o.cancelReason, "initialPredictedDistance", Json.money(distance), "dateCreated", o.dateCreated,
                "paymentGateways", gateways, "paymentGatewayIDs", gatewayIDs, "refundedTotal", o.refundedTotal);
        return Json.obj("orderID", o.orderID, "bookingID", o.bookingID, "order", info,
                "booking", Json.obj("bookingID", o.bookingID, "cartID", o.cartID, "timeslotStart", time(o.timeslot),
                        "timeslotEnd", time(slotEnd(db, o.timeslot))),
                "suborders", subs);
    }

    /** CompletedOrder list (unused by the app): the customer's finished orders with their date and whether the rating was seen. */
    static void completed(Call c) throws Exception {
        Db.Session session = c.legacySession();
        if (session == null) return;
        JsonArray list = new JsonArray();
        for (Db.Order o : own(c.db, session.customerID)) {
            if (!finished(o)) continue;
            list.add(Json.obj("orderID", String.valueOf(o.orderID), "date", finishedDate(o), "seenReview", seen(o) ? 1 : 0));
        }
        c.base("200", "Success", list);
    }

    // Cancelling

    static void cancelReasons(Call c) throws Exception {
        Db.Session session = c.legacySession();
        if (session == null) return;
        JsonArray list = new JsonArray();
        for (Db.CancelReason r : c.db.cancelReasons) list.add(Json.obj("reasonID", r.reasonID, "reason", r.reason));
        c.base("200", "Success", list);
    }

    /**
     * CancelOrderReq: cancels a placed (status 8) suborder: it becomes 11 and the order keeps the reason's
     * text. Its share of what was paid (all that is left once every suborder is cancelled) is refunded: to the
     * wallet when refundToWallet, else only recorded in refundedTotal (the card gateways are not here). An
     * order cancelled whole frees its place in the slot (if paid) and drops its pending payments.
     */
    static void cancel(Call c) throws Exception {
        Db.Session session = c.slsSession();
        if (session == null) return;
        Db db = c.db;
        Db.SubOrder sub = db.subOrder(c.str("orderID"));
        Db.Order order = sub == null ? null : orderOf(db, sub);
        Db.CancelReason reason = null;
        for (Db.CancelReason r : db.cancelReasons) if (r.reasonID.equals(String.valueOf(c.integer("cancelReason")))) reason = r;
        if (order == null || order.customerID != session.customerID) {
            c.sls(404, "This order could not be found.", null);
            return;
        }
        if (sub.statusID != 8) {
            c.sls(400, "Order " + sub.subOrderID + " is " + statusText(sub.statusID).toLowerCase(Locale.ENGLISH)
                    + " and can no longer be cancelled.", null);
            return;
        }
        if (reason == null) {
            c.sls(400, "Please select a reason for canceling your order.", null);
            return;
        }
        double share = share(db, sub);
        double all = 0;
        for (Db.SubOrder s : order.suborders) all += share(db, s);
        sub.statusID = 11;
        order.cancelReason = reason.reason;
        boolean whole = order.suborders.stream().allMatch(s -> s.statusID == 11);
        double left = Json.money(order.paidTotal - order.refundedTotal);
        double refund = whole ? left : Math.min(left, Json.money(all <= 0 ? 0 : order.paidTotal * share / all));
        if (whole) {
            if (order.isPaid != 0) db.bookings.computeIfPresent(order.timeslot, (k, n) -> n > 1 ? n - 1 : null);
            db.payments.removeIf(p -> p.orderID == order.orderID && "pending".equals(p.status));
        }
        String message = "Order " + sub.subOrderID + " has been cancelled.";
        if (refund > 0) {
            order.refundedTotal = Json.money(order.refundedTotal + refund);
            if (order.refundToWallet) {
                credit(db, order, refund, "Refund for cancelled order " + sub.subOrderID);
                message += " R" + money(refund) + " has been refunded to your wallet.";
            } else {
                message += " R" + money(refund) + " will be refunded to your original payment method.";
            }
        }
        c.sls(200, message, Json.obj("orderID", sub.subOrderID, "refunded", refund));
    }

    /** A suborder's part of the order's value: its lines, its mall's delivery fee and its stores' service fees. */
    private static double share(Db db, Db.SubOrder sub) {
        Map<Db.Shop, Double> stores = new LinkedHashMap<>();
        for (Db.OrderLine l : sub.lines) {
            Db.Shop shop = db.shop(l.storeID);
            if (shop != null) stores.merge(shop, l.price * l.quantity, Double::sum);
        }
        double value = 0;
        for (Map.Entry<Db.Shop, Double> s : stores.entrySet()) {
            value += s.getValue() + Math.min(s.getValue() * s.getKey().serviceCharge / 100, s.getKey().maxServiceCharge);
        }
        Db.Mall mall = db.mall(sub.mallID);
        Db.Order order = orderOf(db, sub);
        Db.Address address = order == null ? null : address(db, order);
        if (mall != null && address != null) value += Db.deliveryCost(mall, Db.km(address.lat, address.lng, mall.lat, mall.lng));
        return value;
    }

    /** Credits the order's customer's wallet with a refund. */
    private static void credit(Db db, Db.Order order, double amount, String description) {
        Db.Customer customer = db.customer(order.customerID);
        customer.walletBalance = Json.money(customer.walletBalance + amount);
        Db.WalletTransaction t = new Db.WalletTransaction();
        t.customerID = customer.customerID;
        t.amount = Json.money(amount);
        t.orderID = String.valueOf(order.orderID);
        t.date = now();
        t.description = description;
        t.details = "Credit";
        db.transactions.add(t);
    }

    // Order details

    /** GetCustomerOrderDetailsReq: a suborder (or a whole order) with its lines by store; the amounts are the order's. */
    static void orderDetails(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        Db db = c.db;
        String id = c.str("orderID").trim();
        Db.SubOrder sub = db.subOrder(id);
        Db.Order order = sub != null ? orderOf(db, sub) : db.order(Json.whole(id));
        if (order == null || order.customerID != session.customerID) {
            c.base("404", "This order could not be found.", null);
            return;
        }
        List<Db.SubOrder> subs = new ArrayList<>();
        if (sub != null) subs.add(sub);
        else subs.addAll(order.suborders);
        Db.SubOrder s = subs.isEmpty() ? new Db.SubOrder() : subs.get(0);
        Db.Address a = address(db, order);
        String type = "";
        for (Db.AddressType at : db.addressTypes) if (a != null && at.id == a.addressTypeID) type = at.name;
        JsonArray shopper = new JsonArray();
        if (s.shopperName != null) shopper.add(Json.obj("Name", s.shopperName, "Phone", ""));
        boolean reviewed = db.reviews.stream().anyMatch(r -> r.orderID == order.orderID);
        c.baseOk(Json.obj("ID", order.orderID, "couponCode", order.couponCode, "dateCreated", order.dateCreated,
                "dateDeliverStart", time(order.timeslot), "delivery_type", "D", "delivery_charges", order.deliveryFee,
                "discount_amount", order.discount, "food_forward", order.charityAmount, "net_amount", order.netAmount,
                "order_review_exists", reviewed ? 1 : 0, "orderItemDetails", storeGroups(c, subs),
                "order_delivery_completedate", text(s.deliveryCompleted), "deliverydate", iso(time(order.timeslot)),
                "order_delivery_startdate", text(s.deliveryStarted), "order_status", statusText(s.statusID),
                "order_tracking_url", trackingUrl(c, s), "orderstatus_id", s.statusID, "service_fee", order.serviceFee,
                "sub_total", order.subTotal, "tip", order.tip, "shopping_completed_date", text(s.shoppingCompleted),
                "shopping_started_date", text(s.shoppingStarted), "shipping_addressType", type, "referCode", order.referCode,
                "Shopper_details", shopper, "shipping_address1", a == null ? "" : a.address1,
                "shipping_address2", a == null ? "" : a.address2, "shipping_city", a == null ? "" : a.city,
                "shipping_country", a == null ? "" : a.country, "shipping_instructions", order.deliveryInstruction,
                "shipping_lang", a == null ? "" : String.valueOf(a.lng), "shipping_lat", a == null ? "" : String.valueOf(a.lat),
                "shipping_state", a == null ? "" : a.state));
    }

    /** ResultsStore per store of the suborders' lines, as the cart groups them. */
    private static JsonArray storeGroups(Call c, List<Db.SubOrder> subs) {
        Db db = c.db;
        JsonArray groups = new JsonArray();
        for (Map.Entry<Integer, List<Db.OrderLine>> group : byStore(subs).entrySet()) {
            Db.Shop shop = db.shop(group.getKey());
            Db.Vendor vendor = shop == null ? null : db.vendor(shop.vendorID);
            Db.Mall mall = shop == null ? null : db.mall(shop.mallID);
            JsonArray products = new JsonArray();
            double total = 0;
            for (Db.OrderLine l : group.getValue()) {
                products.add(lineView(c, l));
                total += l.price * l.quantity;
            }
            groups.add(Json.obj("products", products, "storeTotal", Json.money(total), "excludeFromDelivery", "0",
                    "storeID", group.getKey(), "independent", shop == null ? 0 : shop.independent,
                    "storeImage", shop == null ? "" : Views.storeImage(c, shop), "subtitle", mall == null ? null : mall.name,
                    "name", vendor != null ? vendor.name : shop != null ? shop.name : ""));
        }
        return groups;
    }

    /** ProductCartServerless for an order line, at the price it was ordered at. */
    private static JsonObject lineView(Call c, Db.OrderLine l) {
        Db.Product p = c.db.product(l.productID);
        StringBuilder categories = new StringBuilder();
        if (p != null) for (int id : p.categoryIDs) categories.append(categories.length() == 0 ? "" : ",").append(id);
        int off = l.regularPrice <= 0 ? 0 : (int) Math.round((l.regularPrice - l.price) * 100 / l.regularPrice);
        return Json.obj("actualPrice", l.price, "amountDiscount", (int) Math.round(Math.max(0, l.regularPrice - l.price)),
                "dealID", l.price < l.regularPrice ? l.productID : null, "isDeal", l.price < l.regularPrice ? 1 : 0,
                "percentageDiscount", off, "price", l.price, "productID", l.productID, "productNote", l.productNote,
                "quantity", l.quantity, "regularPrice", l.regularPrice, "storeID", l.storeID,
                "substituteProductID", l.substituteProductID, "substituteQuantity", l.substituteProductID == null ? null : l.quantity,
                "substitutionOption", l.substitutionOption, "totalPrice", Json.money(l.price * l.quantity),
                "vendorID", p == null ? 0 : p.vendorID, "name", l.name, "imageURL", p == null ? "" : Views.productImage(c, p),
                "description", p == null ? "" : p.description, "barcode", p == null ? "" : p.barcode,
                "discountStartDate", "", "discountEndDate", "", "categoryIDs", categories.toString());
    }

    /**
     * CompletedOrderDetailsResponse (bare) for an order id (or a suborder's): its lines by store, split by what
     * the shopper found. A vendor's subTotal is what was found (substitutes at the ordered price); its credit
     * what was not.
     */
    static void completedDetails(Call c) throws Exception {
        Db.Session session = c.session();
        if (session == null) {
            c.json(201, Json.obj("message", "Your session has expired. Please sign in again.", "details", null));
            return;
        }
        Db db = c.db;
        String id = c.params.get("orderId");
        Db.SubOrder asked = db.subOrder(id);
        Db.Order order = asked != null ? orderOf(db, asked) : db.order(Json.whole(id));
        if (order == null || order.customerID != session.customerID) {
            c.json(404, Json.obj("message", "This order could not be found.", "details", null));
            return;
        }
        JsonArray vendors = new JsonArray();
        double credit = 0;
        int quantity = 0;
        for (Map.Entry<Integer, List<Db.OrderLine>> group : byStore(order.suborders).entrySet()) {
            Db.Shop shop = db.shop(group.getKey());
            Db.Vendor vendor = shop == null ? null : db.vendor(shop.vendorID);
            Map<String, JsonArray> items = new LinkedHashMap<>();
            Map<String, Double> totals = new LinkedHashMap<>();
            for (String state : new String[]{"found", "outOfStock", "partial", "substituted"}) {
                items.put(state, new JsonArray());
                totals.put(state, 0.0);
            }
            double vendorCredit = 0;
            for (Db.OrderLine l : group.getValue()) {
                String state = items.containsKey(l.state) ? l.state : "found";
                int found = state.equals("outOfStock") ? 0 : state.equals("found") ? l.quantity : l.foundQuantity;
                Db.Product p = db.product(l.productID);
                items.get(state).add(Json.obj("name", l.name, "price", l.price, "imageURL", p == null ? "" : Views.productImage(c, p),
                        "orderQuantity", l.quantity, "substitutionName", l.substitutionName == null ? "" : l.substitutionName));
                totals.merge(state, l.price * (state.equals("outOfStock") ? l.quantity : found), Double::sum);
                vendorCredit += l.price * (l.quantity - found);
                quantity += l.quantity;
            }
            credit += vendorCredit;
            double charged = totals.get("found") + totals.get("partial") + totals.get("substituted");
            vendors.add(Json.obj("id", String.valueOf(group.getKey()), "name", vendor != null ? vendor.name : shop != null ? shop.name : "",
                    "imageURL", shop == null ? "" : Views.storeImage(c, shop),
                    "serviceCharge", shop == null ? "0" : String.valueOf(shop.serviceCharge), "fixedCharge", "0",
                    "subTotal", Json.money(charged), "vendorCredit", Json.money(vendorCredit),
                    "foundTotal", Json.money(totals.get("found")), "outOfStockTotal", Json.money(totals.get("outOfStock")),
                    "partialTotal", Json.money(totals.get("partial")), "substitutedTotal", Json.money(totals.get("substituted")),
                    "foundItems", items.get("found"), "outOfStockItems", items.get("outOfStock"),
                    "partialItems", items.get("partial"), "substitutedItems", items.get("substituted")));
        }
        Set<String> shoppers = new LinkedHashSet<>();
        Set<String> drivers = new LinkedHashSet<>();
        String delivered = "";
        for (Db.SubOrder s : order.suborders) {
            if (s.shopperName != null) shoppers.add(s.shopperName);
            if (s.driverName != null) drivers.add(s.driverName);
            if (s.deliveryCompleted != null && s.deliveryCompleted.compareTo(delivered) > 0) delivered = s.deliveryCompleted;
        }
        boolean cancelled = order.suborders.stream().allMatch(s -> s.statusID == 11);
        String status = cancelled ? "Cancelled" : finished(order) ? "Completed" : statusText(order.suborders.get(0).statusID);
        Db.Address a = address(db, order);
        c.json(200, Json.obj("message", "Success", "details", Json.obj("orderID", String.valueOf(order.orderID),
                "status", status, "orderDetails", Json.obj("vendors", vendors), "subTotal", order.subTotal,
                "deliveryFee", order.deliveryFee, "discount_amount", order.discount, "tip", order.tip,
                "driver", drivers.isEmpty() ? null : String.join(", ", drivers),
                "shopper", shoppers.isEmpty() ? null : String.join(", ", shoppers), "total", order.netAmount,
                "date", order.dateCreated, "deliveryDate", iso(delivered.isEmpty() ? time(order.timeslot) : delivered),
                "deliveryLocation", a == null ? "" : place(a), "credit", Json.money(credit), "coupon", order.discount,
                "food_forward", order.charityAmount, "quantity", quantity, "serviceFee", order.serviceFee)));
    }

    /** GetCustomerLastOrderIDResponse (unused by the app): the newest order's id and the paid suborders still under way. */
    static void lastOrderID(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        List<Db.Order> own = own(c.db, session.customerID);
        JsonArray current = new JsonArray();
        for (Db.Order o : own) {
            for (Db.SubOrder s : o.suborders) {
                if (o.isPaid != 1 || s.statusID == 9 || s.statusID == 11) continue;
                Db.Mall mall = c.db.mall(s.mallID);
                JsonArray shopper = new JsonArray();
                if (s.shopperName != null) shopper.add(Json.obj("Name", s.shopperName, "Phone", ""));
                current.add(Json.obj("order_id", s.subOrderID, "deliverydate", time(o.timeslot),
                        "deliverydate_to", time(slotEnd(c.db, o.timeslot)), "order_status", statusText(s.statusID),
                        "Shopper_details", shopper, "shopper_name", text(s.shopperName), "shopper_phone", "",
                        "shopping_started_date", text(s.shoppingStarted), "shopping_completed_date", text(s.shoppingCompleted),
                        "order_delivery_startdate", text(s.deliveryStarted), "order_delivery_completedate", text(s.deliveryCompleted),
                        "order_task_id", s.deliveryTaskID, "order_tracking_url", trackingUrl(c, s),
                        "vendor_name", mall == null ? "" : mall.name));
            }
        }
        c.baseOk(Json.obj("ID", own.isEmpty() ? 0 : own.get(0).orderID, "all_current_orders", current));
    }

    // Reordering

    /** CustomerReorderRequest: the order's lines into the cart, from the stores of the same vendors in the mall asked for. */
    static void customerReorder(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        String[] result = reorder(c.db, session.customerID, Json.whole(c.str("orderID")), c.integer("mallID"));
        c.base(result[0], result[1], result[0].equals("200") ? CartApi.modifyView(c.db, c.db.cart(session.customerID), null, false) : null);
    }

    /** The serverless reorder ({orderId, mallId} as text): the same, its outcome the HTTP code of a BaseResponse. */
    static void slsReorder(Call c) throws Exception {
        Db.Session session = c.legacySession();
        if (session == null) return;
        String[] result = reorder(c.db, session.customerID, Json.whole(c.str("orderId")), Json.whole(c.str("mallId")));
        boolean ok = result[0].equals("200");
        c.json(Integer.parseInt(result[0]), Json.obj("status", result[0], "message", result[1], "total_records", 0,
                "details", ok ? CartApi.modifyView(c.db, c.db.cart(session.customerID), null, false) : null));
    }

    /**
     * Adds each line of the order to the cart (to what is there), at most the stock, from the mall's store of the
     * line's vendor. Answers {status, message}: "404" for an unknown order or mall, "400" when nothing is available.
     */
    private static String[] reorder(Db db, int customerID, int orderID, int mallID) {
        Db.Order order = db.order(orderID);
        Db.Mall mall = db.mall(mallID);
        if (order == null || order.customerID != customerID) return new String[]{"404", "This order could not be found."};
        if (mall == null) return new String[]{"404", "Please choose a store location first."};
        Db.Cart cart = db.cart(customerID);
        int added = 0;
        List<String> missing = new ArrayList<>();
        for (Db.SubOrder sub : order.suborders) {
            for (Db.OrderLine l : sub.lines) {
                Db.Shop from = db.shop(l.storeID);
                Db.Product p = db.product(l.productID);
                Db.Shop shop = null;
                for (Db.Shop s : db.shops(mallID)) if (from != null && s.vendorID == from.vendorID) shop = s;
                if (shop == null || p == null || p.stock <= 0) {
                    missing.add(l.name);
                    continue;
                }
                Db.CartItem item = null;
                for (Db.CartItem i : cart.items) if (i.productID == p.productID && i.storeID == shop.storeID) item = i;
                if (item == null) {
                    item = new Db.CartItem();
                    item.productID = p.productID;
                    item.storeID = shop.storeID;
                    item.productNote = l.productNote;
                    item.substitutionOption = l.substitutionOption;
                    item.substituteProductID = l.substituteProductID;
                    item.substituteQuantity = l.substituteProductID == null ? null : l.quantity;
                    cart.items.add(item);
                }
                item.quantity = Math.min(p.stock, item.quantity + l.quantity);
                added++;
            }
        }
        if (added == 0) return new String[]{"400", "None of the items of order #" + orderID + " are available at " + mall.name + "."};
        return new String[]{"200", added + (added == 1 ? " item" : " items") + " of order #" + orderID + " added to your cart."
                + (missing.isEmpty() ? "" : " Not available at " + mall.name + ": " + String.join(", ", missing) + ".")};
    }

    // Reviews

    /** LastOrderRatedResp (bare): "204" with the newest finished order not yet seen or rated, else "200". */
    static void lastOrderRated(Call c) throws Exception {
        Db.Session session = c.session();
        if (session == null) {
            c.json(200, Json.obj("status", "201", "message", "Your session has expired. Please sign in again.", "orderID", "", "needsToTip", "false"));
            return;
        }
        for (Db.Order o : own(c.db, session.customerID)) {
            boolean delivered = o.suborders.stream().anyMatch(s -> s.statusID == 9);
            boolean rated = c.db.reviews.stream().anyMatch(r -> r.orderID == o.orderID);
            if (finished(o) && delivered && !seen(o) && !rated) {
                c.json(200, Json.obj("status", "204", "message", "Please rate order #" + o.orderID + ".",
                        "orderID", String.valueOf(o.orderID), "needsToTip", String.valueOf(o.tip <= 0)));
                return;
            }
        }
        c.json(200, Json.obj("status", "200", "message", "No order to rate.", "orderID", "", "needsToTip", "false"));
    }

    /** SeenReviewReq (no credential): the order's rating prompt has been shown; it is not offered again. */
    static void seenReview(Call c) throws Exception {
        Db.Order order = find(c.db, c.str("orderID"));
        if (order == null) {
            c.base("404", "This order could not be found.", null);
            return;
        }
        for (Db.SubOrder s : order.suborders) s.seenOrderReview = 1;
        c.baseOk(null);
    }

    /**
     * ReviewRatingReq: stores the review once per order, puts the shopper's and driver's ratings on its
     * suborders, and adds a tip to the order's tip and net amount.
     */
    static void reviewRating(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        Db.Order order = find(c.db, c.str("order_id"));
        if (order == null || order.customerID != session.customerID) {
            c.base("404", "This order could not be found.", null);
            return;
        }
        if (c.db.reviews.stream().anyMatch(r -> r.orderID == order.orderID)) {
            c.base("400", "You have already rated order #" + order.orderID + ".", null);
            return;
        }
        Db.Review review = new Db.Review();
        review.orderID = order.orderID;
        review.overallRating = c.integer("overall_rating");
        review.shopperRating = c.integer("shopper_rating");
        review.deliveryRating = c.integer("delivery_rating");
        review.overallNote = c.str("overall_note").trim();
        review.shopperNote = c.str("shopper_note").trim();
        review.deliveryNote = c.str("delivery_note").trim();
        review.tip = Math.max(0, c.integer("tip"));
        c.db.reviews.add(review);
        for (Db.SubOrder s : order.suborders) {
            s.shopperRating = (double) review.shopperRating;
            s.shopperComment = review.shopperNote;
            s.driverRating = (double) review.deliveryRating;
            s.driverComment = review.deliveryNote;
            s.seenOrderReview = 1;
        }
        order.tip += review.tip;
        order.netAmount = Json.money(order.netAmount + review.tip);
        c.base("200", "Thank you for rating order #" + order.orderID + "."
                + (review.tip > 0 ? " Your R" + review.tip + " tip has been added to it." : ""), null);
    }

    /** getReviewReq (no credential, unused by the app): the written reviews of orders delivered from the malls serving the point. */
    static void customerReviews(Call c) throws Exception {
        List<Db.Mall> malls = c.db.mallsServing(c.number("latValue"), c.number("lngValue"));
        JsonArray list = new JsonArray();
        for (int i = c.db.reviews.size() - 1; i >= 0; i--) {
            Db.Review r = c.db.reviews.get(i);
            Db.Order o = c.db.order(r.orderID);
            if (o == null || r.overallNote.isEmpty()) continue;
            if (o.suborders.stream().anyMatch(s -> malls.stream().anyMatch(m -> m.mallID == s.mallID))) {
                list.add(Json.obj("review", r.overallNote));
            }
        }
        c.baseOk(list);
    }

    // A suborder's life

    /**
     * Moves the suborder one step: 8 → 4 (a shopper starts shopping) → 5 (shopping done) → 6 (a driver sets
     * out, with a delivery task and its tracking URL) → 9 (delivered); 7 also goes to 9. False for an unknown
     * or finished suborder.
     */
    static boolean advance(Db db, String subOrderID) {
        synchronized (db) {
            Db.SubOrder s = db.subOrder(subOrderID);
            if (s == null) return false;
            int pick = Math.abs(s.subOrderID.hashCode());
            switch (s.statusID) {
                case 8:
                    s.statusID = 4;
                    s.shoppingStarted = now();
                    s.shopperName = SHOPPERS[pick % SHOPPERS.length];
                    return true;
                case 4:
                    s.statusID = 5;
                    s.shoppingCompleted = now();
                    return true;
                case 5:
                    s.statusID = 6;
                    s.deliveryStarted = now();
                    s.driverName = DRIVERS[pick % DRIVERS.length];
                    s.driverPhone = DRIVER_PHONES[pick % DRIVER_PHONES.length];
                    s.deliveryTaskID = "task-" + s.subOrderID;
                    s.deliveryTrackingURL = "services/tracking/tasks/" + s.deliveryTaskID;
                    return true;
                case 6:
                case 7:
                    s.statusID = 9;
                    s.deliveryCompleted = now();
                    return true;
                default:
                    return false;
            }
        }
    }

    // Helpers


    /** The customer's orders, newest first. */
    private static List<Db.Order> own(Db db, int customerID) {
        List<Db.Order> own = new ArrayList<>();
        for (Db.Order o : db.orders) if (o.customerID == customerID) own.add(o);
        own.sort(Comparator.comparingInt((Db.Order o) -> o.orderID).reversed());
        return own;
    }

    /** An order by its id or by one of its suborders' ids. */
    private static Db.Order find(Db db, String id) {
        Db.SubOrder sub = db.subOrder(id.trim());
        return sub != null ? orderOf(db, sub) : db.order(Json.whole(id));
    }

    private static Db.Order orderOf(Db db, Db.SubOrder sub) {
        for (Db.Order o : db.orders) if (o.suborders.contains(sub)) return o;
        return null;
    }

    private static Db.Address address(Db db, Db.Order o) {
        for (Db.Address a : db.addresses) if (a.addressID == o.addressID) return a;
        return null;
    }

    /** Whether every suborder is finished (9 or 11). */
    private static boolean finished(Db.Order o) {
        return !o.suborders.isEmpty() && o.suborders.stream().allMatch(s -> s.statusID == 9 || s.statusID == 11);
    }

    private static boolean seen(Db.Order o) {
        return o.suborders.stream().anyMatch(s -> s.seenOrderReview == 1);
    }

    /** When a finished order finished: its latest delivery or shopping end, else its creation. */
    private static String finishedDate(Db.Order o) {
        String date = null;
        for (Db.SubOrder s : o.suborders) {
            String d = s.deliveryCompleted != null ? s.deliveryCompleted : s.shoppingCompleted;
            if (d != null && (date == null || d.compareTo(date) > 0)) date = d;
        }
        return date != null ? date : o.dateCreated;
    }

    private static Map<Integer, List<Db.OrderLine>> byStore(List<Db.SubOrder> subs) {
        Map<Integer, List<Db.OrderLine>> stores = new LinkedHashMap<>();
        for (Db.SubOrder s : subs) for (Db.OrderLine l : s.lines) stores.computeIfAbsent(l.storeID, k -> new ArrayList<>()).add(l);
        return stores;
    }

    private static String statusText(int statusID) {
        switch (statusID) {
            case 8: return "Order placed";
            case 4: return "Shopping in progress";
            case 5: return "Shopping completed";
            case 6: return "Out for delivery";
            case 7: return "Arrived";
            case 9: return "Delivered";
            case 11: return "Cancelled";
            default: return "Processing";
        }
    }

    /** The tracking URL as an absolute one on this server (stored below its root); "" when there is none. */
    private static String trackingUrl(Call c, Db.SubOrder s) {
        String url = s.deliveryTrackingURL;
        if (url == null || url.isEmpty()) return "";
        return url.startsWith("http") ? url : c.url(url);
    }

    /** The end of the slot that starts at the timestamp; two hours on when no slot time starts then. */
    private static long slotEnd(Db db, long start) {
        java.time.ZonedDateTime from = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault());
        for (Db.SlotTime t : db.slotTimes) {
            if (LocalTime.parse(t.from).equals(from.toLocalTime())) {
                return from.toLocalDate().atTime(LocalTime.parse(t.to)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
        }
        return start + 2 * 60 * 60 * 1000L;
    }

    private static String place(Db.Address a) {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{a.address1, a.suburb, a.city}) {
            if (part != null && !part.isEmpty()) text.append(text.length() == 0 ? "" : ", ").append(part);
        }
        return text.toString();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** "yyyy-MM-dd HH:mm:ss" as the app's yyyy-MM-dd'T'HH:mm:ss'Z' pattern reads it (local time). */
    private static String iso(String time) {
        return time.isEmpty() ? "" : time.replace(' ', 'T') + "Z";
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static String now() {
        return time(System.currentTimeMillis());
    }

    private static String money(double amount) {
        return String.format(Locale.ENGLISH, "%.2f", amount);
    }
}
