package za.co.garnero.onecart.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The session customer's cart (lines, totals, fees and coupon) and the delivery slots it can be booked in.
 * Totals are computed from the lines on every read and change; cartView and modifyView are shared with orders.
 */
final class CartApi {

    private CartApi() {
    }

    static void register(Router router) {
        router.add("GET", Router.SLS, "cart", CartApi::cart);
        router.add("POST", Router.SLS, "cart/item/{productID}", CartApi::setItem);
        router.add("DELETE", Router.SLS, "cart/item/{productID}", CartApi::removeItem);
        router.add("PUT", Router.SLS, "cart/clear", CartApi::clear);
        router.add("PUT", Router.SLS, "cart/coupon", CartApi::coupon);
        router.add("GET", Router.SLS, "booking/dates", CartApi::dates);
        router.add("GET", Router.SLS, "booking/slots", CartApi::slots);
        router.add("POST", Router.BASE, "updateSubstituteOption", CartApi::substituteOption);
    }

    // Totals

    /** A cart's sums: lines by store, fees by mall (delivery) and by store (service), the coupon's discount. */
    static final class Totals {
        final Map<Db.Shop, List<Db.CartItem>> lines = new LinkedHashMap<>();
        final Map<Db.Shop, Double> storeTotals = new LinkedHashMap<>();
        final Map<Db.Mall, Double> deliveryFees = new LinkedHashMap<>();
        final Map<Db.Shop, Double> serviceFees = new LinkedHashMap<>();
        double cartTotal;
        double savings;
        double deliveryFee;
        double serviceFee;
        double couponDiscount;
        double distance;
        double netTotal;
        boolean alcohol;
    }

    static Totals totals(Db db, Db.Cart cart) {
        Totals t = new Totals();
        for (Db.CartItem item : cart.items) {
            Db.Shop shop = db.shop(item.storeID);
            Db.Product p = db.product(item.productID);
            if (shop == null || p == null) continue;
            t.lines.computeIfAbsent(shop, s -> new ArrayList<>()).add(item);
            t.storeTotals.merge(shop, p.price * item.quantity, Double::sum);
            t.cartTotal += p.price * item.quantity;
            t.savings += Math.max(0, p.regularPrice - p.price) * item.quantity;
            t.alcohol |= p.isAlcohol != 0;
        }
        Db.Address address = db.defaultAddress(cart.customerID);
        for (Map.Entry<Db.Shop, Double> store : t.storeTotals.entrySet()) {
            Db.Shop shop = store.getKey();
            store.setValue(Json.money(store.getValue()));
            double fee = Json.money(Math.min(store.getValue() * shop.serviceCharge / 100, shop.maxServiceCharge));
            t.serviceFees.put(shop, fee);
            t.serviceFee += fee;
            Db.Mall mall = db.mall(shop.mallID);
            if (mall == null || t.deliveryFees.containsKey(mall)) continue;
            double km = address == null ? 0 : Db.km(address.lat, address.lng, mall.lat, mall.lng);
            t.distance = Math.max(t.distance, Json.money(km));
            double delivery = Db.deliveryCost(mall, km);
            t.deliveryFees.put(mall, delivery);
            t.deliveryFee += delivery;
        }
        t.cartTotal = Json.money(t.cartTotal);
        t.deliveryFee = Json.money(t.deliveryFee);
        t.serviceFee = Json.money(t.serviceFee);
        double value = Math.max(0, couponValue(db, cart.customerID, cart.couponCode));
        Db.Coupon coupon = cart.couponCode == null ? null : db.coupon(cart.couponCode);
        String kind = coupon == null ? "amount" : coupon.kind;
        if (kind.equals("percent")) t.couponDiscount = Json.money(t.cartTotal * value / 100);
        else if (kind.equals("freedelivery")) t.couponDiscount = t.deliveryFee;
        else t.couponDiscount = Json.money(Math.min(value, t.cartTotal));
        t.netTotal = Json.money(Math.max(0, t.cartTotal + t.deliveryFee + t.serviceFee - t.couponDiscount));
        return t;
    }

    /**
     * A code's value for the customer: a coupon's own value, or for another customer's referral code the
     * value of the amount coupon; -1 when the code is neither (0 for no code).
     */
    private static double couponValue(Db db, int customerID, String code) {
        if (code == null || code.trim().isEmpty()) return 0;
        Db.Coupon coupon = db.coupon(code);
        if (coupon != null) return coupon.value;
        for (Db.Customer other : db.customers) {
            if (other.customerID != customerID && !other.ownRefCode.isEmpty() && other.ownRefCode.equalsIgnoreCase(code.trim())) {
                for (Db.Coupon amount : db.coupons) if (amount.kind.equals("amount")) return amount.value;
                return 0;
            }
        }
        return -1;
    }

    /** GetCartApiResponse; mallID is never sent (the app reads a cart with one as "no active cart"). */
    static JsonObject cartView(Call c, Db.Cart cart) {
        Db db = c.db;
        Totals t = totals(db, cart);
        JsonArray vendors = new JsonArray();
        for (Map.Entry<Db.Shop, List<Db.CartItem>> group : t.lines.entrySet()) {
            Db.Shop shop = group.getKey();
            JsonArray products = new JsonArray();
            for (Db.CartItem item : group.getValue()) products.add(cartLine(c, db.product(item.productID), item));
            Db.Vendor vendor = db.vendor(shop.vendorID);
            Db.Mall mall = db.mall(shop.mallID);
            vendors.add(Json.obj("products", products, "storeTotal", t.storeTotals.get(shop), "excludeFromDelivery", "0",
                    "storeID", shop.storeID, "independent", shop.independent, "storeImage", Views.storeImage(c, shop),
                    "subtitle", mall == null ? shop.subtitle : mall.name, "name", vendor == null ? shop.name : vendor.name));
        }
        StringBuilder feeMessage = new StringBuilder();
        for (Map.Entry<Db.Mall, Double> fee : t.deliveryFees.entrySet()) {
            Db.Mall m = fee.getKey();
            feeMessage.append(feeMessage.length() == 0 ? "" : "\n").append(String.format(Locale.ENGLISH,
                    "%s: R%.2f covers the first %.0f km, then R%.2f per km. Your delivery: R%.2f.",
                    m.name, m.initialPay, m.initialKM, m.perKMPay, fee.getValue()));
        }
        StringBuilder serviceMessage = new StringBuilder();
        for (Map.Entry<Db.Shop, Double> fee : t.serviceFees.entrySet()) {
            Db.Shop s = fee.getKey();
            serviceMessage.append(serviceMessage.length() == 0 ? "" : "\n").append(String.format(Locale.ENGLISH,
                    "%s: %d%% of the store total, at most R%d. Your service fee: R%.2f.",
                    s.name, s.serviceCharge, s.maxServiceCharge, fee.getValue()));
        }
        return Json.obj("alcoholMessage", t.alcohol ? Json.obj("title", "Alcohol in your cart",
                        "text", "Alcohol is not sold to persons under the age of 18. Please have your ID ready on delivery.") : null,
                "cartID", cart.cartID, "cartTotal", t.cartTotal, "couponDiscount", t.couponDiscount,
                "dealSavings", (int) Math.round(t.savings), "deliveryFee", t.deliveryFee, "distance", t.distance,
                "feeMessage", feeMessage.toString(), "hasAlcoholItem", t.alcohol, "netTotal", t.netTotal,
                "serviceFee", t.serviceFee, "serviceFeeMessage", serviceMessage.toString(), "vendors", vendors,
                "couponCode", cart.couponCode == null ? "" : cart.couponCode, "deliveryType", "D");
    }

    /** ModifyCartResponse: the totals after a change, fees keyed by mallID (delivery) and storeID (service). */
    static JsonObject modifyView(Db db, Db.Cart cart, Integer deletedRows, boolean couponInvalidated) {
        Totals t = totals(db, cart);
        JsonObject deliveryFees = new JsonObject();
        for (Map.Entry<Db.Mall, Double> fee : t.deliveryFees.entrySet()) deliveryFees.addProperty(String.valueOf(fee.getKey().mallID), fee.getValue());
        JsonObject serviceFees = new JsonObject();
        for (Map.Entry<Db.Shop, Double> fee : t.serviceFees.entrySet()) serviceFees.addProperty(String.valueOf(fee.getKey().storeID), fee.getValue());
        return Json.obj("cartTotal", t.cartTotal, "cartNetTotal", t.netTotal, "deliveryFee", t.deliveryFee,
                "deliveryFees", deliveryFees, "serviceFee", t.serviceFee, "serviceFees", serviceFees,
                "deletedRows", deletedRows, "cartID", cart.cartID, "couponInvalidated", couponInvalidated,
                "couponCode", cart.couponCode == null ? "" : cart.couponCode, "couponDiscount", t.couponDiscount);
    }

    /** ProductCartServerless: quantity is the quantity in the cart. */
    private static JsonObject cartLine(Call c, Db.Product p, Db.CartItem item) {
        StringBuilder categories = new StringBuilder();
        for (int id : p.categoryIDs) categories.append(categories.length() == 0 ? "" : ",").append(id);
        return Json.obj("actualPrice", p.price, "amountDiscount", (int) Math.round(Math.max(0, p.regularPrice - p.price)),
                "dealID", p.isDeal != 0 ? p.productID : null, "isDeal", p.isDeal, "percentageDiscount", Views.percentOff(p),
                "price", p.price, "productID", p.productID, "productNote", item.productNote, "quantity", item.quantity,
                "regularPrice", p.regularPrice, "storeID", item.storeID, "substituteProductID", item.substituteProductID,
                "substituteQuantity", item.substituteQuantity, "substitutionOption", item.substitutionOption,
                "totalPrice", Json.money(p.price * item.quantity), "vendorID", p.vendorID, "name", p.name,
                "imageURL", Views.productImage(c, p), "description", p.description, "barcode", p.barcode,
                "discountStartDate", "", "discountEndDate", "", "categoryIDs", categories.toString());
    }

    // Cart endpoints

    static void cart(Call c) throws Exception {
        Db.Session session = c.slsSession();
        if (session == null) return;
        c.sls(200, "Success", cartView(c, c.db.cart(session.customerID)));
    }

    /** Sets the line (productID, storeID) to the quantity sent, and the note and the substitution choice when they are sent; 0 removes it. */
    static void setItem(Call c) throws Exception {
        Db.Session session = c.slsSession();
        if (session == null) return;
        Db.Product p = c.db.product(Json.whole(c.params.get("productID")));
        Db.Shop shop = c.db.shop(c.integer("storeID"));
        int quantity = c.integer("quantity");
        if (p == null) {
            c.sls(404, "This product could not be found.", null);
            return;
        }
        if (shop == null) {
            c.sls(404, "This store could not be found.", null);
            return;
        }
        if (p.vendorID != shop.vendorID) {
            c.sls(400, shop.name + " does not sell " + p.name + ".", null);
            return;
        }
        if (quantity > p.stock) {
            c.sls(400, p.stock <= 0 ? p.name + " is out of stock." : "Only " + p.stock + " of " + p.name + " left in stock.", null);
            return;
        }
        Db.Cart cart = c.db.cart(session.customerID);
        Db.CartItem line = null;
        for (Db.CartItem item : cart.items) if (item.productID == p.productID && item.storeID == shop.storeID) line = item;
        Integer deleted = null;
        if (quantity <= 0) {
            deleted = line == null ? 0 : 1;
            cart.items.remove(line);
        } else {
            if (line == null) {
                line = new Db.CartItem();
                line.productID = p.productID;
                line.storeID = shop.storeID;
                cart.items.add(line);
            }
            line.quantity = quantity;
            if (c.body().has("productNote")) line.productNote = c.str("productNote");
            if (c.body().has("substitutionOption")) {
                line.substitutionOption = c.str("substitutionOption");
                int substitute = c.integer("substituteProductID");
                line.substituteProductID = substitute > 0 ? substitute : null;
                line.substituteQuantity = line.substituteProductID == null ? null : quantity;
            }
        }
        c.sls(200, quantity <= 0 ? p.name + " removed from your cart." : "Your cart has been updated.", modifyView(c.db, cart, deleted, false));
    }

    /** Removes the product's lines (those in the mall given, if a mallID is sent). */
    static void removeItem(Call c) throws Exception {
        Db.Session session = c.slsSession();
        if (session == null) return;
        int productID = Json.whole(c.params.get("productID"));
        int mallID = c.integer("mallID");
        Db.Cart cart = c.db.cart(session.customerID);
        int before = cart.items.size();
        cart.items.removeIf(item -> {
            Db.Shop shop = c.db.shop(item.storeID);
            return item.productID == productID && (mallID == 0 || shop != null && shop.mallID == mallID);
        });
        c.sls(200, "The item has been removed from your cart.", modifyView(c.db, cart, before - cart.items.size(), false));
    }

    /** Empties the cart and drops its coupon. */
    static void clear(Call c) throws Exception {
        Db.Session session = c.slsSession();
        if (session == null) return;
        Db.Cart cart = c.db.cart(session.customerID);
        int deleted = cart.items.size();
        boolean hadCoupon = cart.couponCode != null && !cart.couponCode.isEmpty();
        cart.items.clear();
        cart.couponCode = "";
        c.sls(200, "Your cart has been cleared.", modifyView(c.db, cart, deleted, hadCoupon));
    }

    /** A coupon of Db.coupons, or another customer's referral code (worth the amount coupon's value). */
    static void coupon(Call c) throws Exception {
        Db.Session session = c.slsSession();
        if (session == null) return;
        String code = c.str("couponCode").trim();
        Db.Customer customer = c.db.customer(session.customerID);
        if (code.isEmpty()) {
            c.sls(400, "Please enter a coupon code.", null);
            return;
        }
        if (customer != null && code.equalsIgnoreCase(customer.ownRefCode)) {
            c.sls(400, "You can't use your own referral code.", null);
            return;
        }
        if (couponValue(c.db, session.customerID, code) < 0) {
            c.sls(400, "The coupon code " + code + " is not valid.", null);
            return;
        }
        Db.Cart cart = c.db.cart(session.customerID);
        Db.Coupon coupon = c.db.coupon(code);
        cart.couponCode = coupon != null ? coupon.code : code.toUpperCase(Locale.ENGLISH);
        c.sls(200, "Coupon " + cart.couponCode + " applied.", modifyView(c.db, cart, null, false));
    }

    /** Sets the substitution option of the lines that have none (a line's own choice stays); the app ignores the reply. */
    static void substituteOption(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        Db.Cart cart = c.db.cart(session.customerID);
        String option = c.str("substitute_option");
        for (Db.CartItem item : cart.items) if (item.substitutionOption == null || item.substitutionOption.isEmpty()) item.substitutionOption = option;
        c.baseOk(cartView(c, cart));
    }

    // Booking slots

    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("EEEE, dd MMM", Locale.ENGLISH);

    /** One entry per day for Db.slotDays days from today, with the slots still bookable. */
    static void dates(Call c) throws Exception {
        Db.Session session = c.slsSession();
        if (session == null) return;
        List<Db.Mall> malls = bookingMalls(c, session);
        if (malls == null) return;
        JsonArray days = new JsonArray();
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        for (int i = 0; i < c.db.slotDays; i++) {
            LocalDate day = today.plusDays(i);
            JsonArray slots = slots(c.db, day, malls);
            List<Db.SlotTime> times = c.db.slotTimes;
            days.add(Json.obj("dayOfWeek", day.getDayOfWeek().getValue(), "isOpen", slots.size() > 0 ? 1 : 0,
                    "date", day.toString(), "startTime", times.isEmpty() ? "" : times.get(0).from,
                    "endTime", times.isEmpty() ? "" : times.get(times.size() - 1).to, "slots", slots,
                    "displayDate", day.format(DISPLAY)));
        }
        c.sls(200, "Success", days);
    }

    /** The bookable slots of one date (yyyy-MM-dd). */
    static void slots(Call c) throws Exception {
        Db.Session session = c.slsSession();
        if (session == null) return;
        LocalDate day;
        try {
            day = LocalDate.parse(c.query.getOrDefault("date", ""));
        } catch (DateTimeParseException e) {
            c.sls(400, "Please choose a valid delivery date.", null);
            return;
        }
        List<Db.Mall> malls = bookingMalls(c, session);
        if (malls == null) return;
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        boolean offered = !day.isBefore(today) && day.isBefore(today.plusDays(c.db.slotDays));
        c.sls(200, "Success", offered ? slots(c.db, day, malls) : new JsonArray());
    }

    /**
     * The malls a booking is for: the mall asked for, else the cart's, else those serving the default address;
     * null after refusing an empty cart when allowEmptyCart=false or an unknown mall.
     */
    private static List<Db.Mall> bookingMalls(Call c, Db.Session session) throws Exception {
        Totals cart = totals(c.db, c.db.cart(session.customerID));
        if ("false".equals(c.query.get("allowEmptyCart")) && cart.lines.isEmpty()) {
            c.sls(400, "Your cart is empty. Add some items before booking a delivery slot.", null);
            return null;
        }
        int mallID = Json.whole(c.query.get("mallID"));
        List<Db.Mall> malls = new ArrayList<>();
        if (mallID > 0) {
            Db.Mall mall = c.db.mall(mallID);
            if (mall == null) {
                c.sls(404, "This mall could not be found.", null);
                return null;
            }
            malls.add(mall);
            return malls;
        }
        malls.addAll(cart.deliveryFees.keySet());
        return malls.isEmpty() ? c.db.mallsFor(session.customerID) : malls;
    }

    /**
     * TimeSlotResponse list: the day's slot times that have not started and are not fully booked (none when a
     * mall is closed). The timestamp is the start in epoch milliseconds; time_available the places left;
     * mall_time the slot's length in hours and stream_number its place in the day, per mall.
     */
    private static JsonArray slots(Db db, LocalDate day, List<Db.Mall> malls) {
        JsonArray slots = new JsonArray();
        for (Db.Mall mall : malls) if (mall.isClosed != 0) return slots;
        long now = System.currentTimeMillis();
        for (int i = 0; i < db.slotTimes.size(); i++) {
            Db.SlotTime time = db.slotTimes.get(i);
            LocalTime from = LocalTime.parse(time.from);
            long start = day.atTime(from).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            int left = time.capacity - db.bookings.getOrDefault(start, 0);
            if (start <= now || left <= 0) continue;
            double hours = (LocalTime.parse(time.to).toSecondOfDay() - from.toSecondOfDay()) / 3600.0;
            JsonArray mallIDs = new JsonArray();
            JsonArray mallTimes = new JsonArray();
            JsonArray streams = new JsonArray();
            for (Db.Mall mall : malls) {
                mallIDs.add(mall.mallID);
                mallTimes.add(hours);
                streams.add(i + 1);
            }
            slots.add(Json.obj("delivery_from", time.from, "delivery_to", time.to, "time_available", (double) left,
                    "mall", mallIDs, "mall_time", mallTimes, "stream_number", streams, "timestamp", start));
        }
        return slots;
    }
}
