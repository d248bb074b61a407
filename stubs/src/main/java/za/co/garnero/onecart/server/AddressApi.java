package za.co.garnero.onecart.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A customer's addresses, the malls serving them and the nearest store to a point. */
final class AddressApi {

    /** Average driving speed in town, in km/h, for the durations given with distances. */
    private static final double CITY_KMH = 30;

    /** The last drive reported by StoreDistance for each cart: cartID to {distance km, duration min}. */
    static final Map<Integer, double[]> CART_DISTANCES = new HashMap<>();

    private AddressApi() {
    }

    static void register(Router router) {
        router.add("GET", Router.SLS, "customer/addresses", AddressApi::addresses);
        router.add("POST", Router.SLS, "customer/address", AddressApi::addAddress);
        router.add("DELETE", Router.SLS, "customer/address/{addressID}", AddressApi::removeAddress);
        router.add("GET", Router.SLS, "customer/address/malls", AddressApi::addressMalls);
        router.add("GET", Router.SLS, "malls/home", AddressApi::mallHome);
        router.add("POST", Router.BASE, "getmanageAddresses", AddressApi::manageAddresses);
        router.add("POST", Router.BASE, "makedefaultcustomerAddress", AddressApi::makeDefault);
        router.add("POST", Router.BASE, "getAddressesType", AddressApi::addressTypes);
        router.add("POST", Router.BASE, "getNearestStores", AddressApi::nearestStores);
        router.add("POST", Router.BASE, "StoreDistance", AddressApi::storeDistance);
    }

    static void addresses(Call call) throws IOException {
        Db.Session session = call.slsSession();
        if (session == null) return;
        JsonArray list = new JsonArray();
        for (Db.Address a : call.db.addresses(session.customerID)) list.add(Views.address(a));
        call.sls(200, "Success", list);
    }

    /** Stores the address (AddAddressRequest) and makes it the customer's default. */
    static void addAddress(Call call) throws IOException {
        Db.Session session = call.slsSession();
        if (session == null) return;
        Db.Address a = new Db.Address();
        a.addressID = call.db.nextId();
        a.customerID = session.customerID;
        a.addressTypeID = call.integer("addressTypeID");
        a.lat = call.number("latitude");
        a.lng = call.number("longitude");
        a.streetNumber = call.str("streetNumber");
        a.address1 = call.str("address1");
        a.address2 = call.str("address2");
        a.building = call.str("building");
        a.company = call.str("company");
        a.suburb = call.str("suburb");
        a.city = call.str("city");
        a.state = call.str("state");
        a.country = call.str("country");
        a.postcode = call.str("postcode");
        a.deliveryNote = call.str("deliveryNote");
        call.db.addresses.add(a);
        call.db.makeDefault(a);
        call.sls(200, "Successfully added address", Views.address(a));
    }

    /** Deleting the default address leaves the customer with none; the app then asks for a new one at the next login. */
    static void removeAddress(Call call) throws IOException {
        Db.Session session = call.slsSession();
        if (session == null) return;
        Db.Address a = ownAddress(call.db, session.customerID, call.params.get("addressID"));
        if (a == null) {
            call.sls(404, "No such address.", null);
            return;
        }
        call.db.addresses.remove(a);
        call.sls(200, "Successfully removed address", new JsonObject());
    }

    /** GetAddressMalls for each mall serving the default address, nearest first. */
    static void addressMalls(Call call) throws IOException {
        Db.Session session = call.slsSession();
        if (session == null) return;
        Db.Address address = call.db.defaultAddress(session.customerID);
        JsonArray list = new JsonArray();
        if (address != null) {
            int priority = 0;
            for (Db.Mall m : call.db.mallsServing(address.lat, address.lng)) {
                double km = Json.money(Db.km(address.lat, address.lng, m.lat, m.lng));
                List<Integer> storeIDs = new ArrayList<>();
                for (Db.Shop s : call.db.shops(m.mallID)) storeIDs.add(s.storeID);
                list.add(Json.obj("addressID", address.addressID, "deliveryCost", Db.deliveryCost(m, km),
                        "drivingDistanceKM", km, "initialKM", m.initialKM, "initialPay", m.initialPay,
                        "mallID", m.mallID, "perKMPay", m.perKMPay, "priority", ++priority, "radius", m.radiusKM,
                        "radiusDistanceKM", km, "lastUpdated", now(), "name", m.name, "storeIDs", storeIDs));
            }
        }
        call.sls(200, "Success", list);
    }

    /** GetMallHome for each mall serving the default address: its stores and their flagged products, most popular first. */
    static void mallHome(Call call) throws IOException {
        Db.Session session = call.slsSession();
        if (session == null) return;
        JsonArray list = new JsonArray();
        for (Db.Mall m : call.db.mallsFor(session.customerID)) {
            JsonArray stores = new JsonArray();
            for (Db.Shop s : call.db.shops(m.mallID)) stores.add(Views.storeServerless(call, call.db, s));
            list.add(Json.obj("isClosed", m.isClosed, "mallID", m.mallID, "mallName", m.name, "stores", stores,
                    "promotedProducts", flagged(call, m, p -> p.promoted != 0),
                    "topSellers", flagged(call, m, p -> p.topSeller != 0),
                    "dealsProducts", flagged(call, m, p -> p.isDeal != 0)));
        }
        call.sls(200, "Success", list);
    }

    /** The customer's addresses as one GetmanageAddressesResponse (no billing addresses are kept). */
    static void manageAddresses(Call call) throws IOException {
        Db.Session session = call.baseSession();
        if (session == null) return;
        JsonArray addresses = new JsonArray();
        for (Db.Address a : call.db.addresses(session.customerID)) addresses.add(Views.customerAddress(call.db, a));
        JsonArray details = new JsonArray();
        details.add(Json.obj("BillingAddresses", new JsonArray(), "CustomerAddresses", addresses,
                "customerAddresses", addresses));
        call.baseOk(details);
    }

    static void makeDefault(Call call) throws IOException {
        Db.Session session = call.baseSession();
        if (session == null) return;
        Db.Address a = ownAddress(call.db, session.customerID, String.valueOf(call.integer("addressID")));
        if (a == null) {
            call.base("404", "No such address.", null);
            return;
        }
        call.db.makeDefault(a);
        call.baseOk(Views.customerAddress(call.db, a));
    }

    static void addressTypes(Call call) throws IOException {
        JsonArray list = new JsonArray();
        for (Db.AddressType t : call.db.addressTypes) {
            list.add(Json.obj("ID", t.id, "name", t.name, "addressTypeID", t.id, "addressType", t.name));
        }
        call.baseOk(list);
    }

    /**
     * The nearest mall serving the point and its nearest store, with the great-circle distance to the
     * store and the minutes it takes at city speed; a point no mall serves gets status "404".
     */
    static void nearestStores(Call call) throws IOException {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(call.str("lat").trim());
            lng = Double.parseDouble(call.str("long").trim());
        } catch (NumberFormatException e) {
            call.base("400", "Please choose a valid address.", null);
            return;
        }
        List<Db.Mall> malls = call.db.mallsServing(lat, lng);
        if (malls.isEmpty()) {
            call.base("404", "Sorry, we don't deliver to your area yet.", null);
            return;
        }
        Db.Mall mall = malls.get(0);
        Db.Shop store = call.db.shops(mall.mallID).stream()
                .min(Comparator.comparingDouble(s -> Db.km(lat, lng, s.lat, s.lng))).orElse(null);
        double toLat = store == null ? mall.lat : store.lat;
        double toLng = store == null ? mall.lng : store.lng;
        double km = Json.money(Db.km(lat, lng, toLat, toLng));
        JsonArray details = new JsonArray();
        details.add(Json.obj("mallID", mall.mallID, "storeID", store == null ? 0 : store.storeID, "dcCode", mall.dcCode,
                "createdTime", now(), "distance", km, "duration", (int) Math.ceil(km / CITY_KMH * 60),
                "latitude", toLat, "longitude", toLng));
        call.baseOk(details);
    }

    /** Records the drive to the store reported for the cart (StoreDistanceReq). */
    static void storeDistance(Call call) throws IOException {
        int cartID = call.integer("cartID");
        Db.Cart cart = null;
        for (Db.Cart c : call.db.carts) if (c.cartID == cartID) cart = c;
        if (cart == null) {
            call.base("404", "No such cart.", null);
            return;
        }
        CART_DISTANCES.put(cartID, new double[] {call.number("distance"), call.integer("duration")});
        call.baseOk(Json.obj("cartID", cartID, "distance", call.number("distance"), "duration", call.integer("duration")));
    }

    /** The customer's address with the id given as text; null if there is none. */
    private static Db.Address ownAddress(Db db, int customerID, String addressID) {
        for (Db.Address a : db.addresses(customerID)) if (String.valueOf(a.addressID).equals(addressID.trim())) return a;
        return null;
    }

    /** The products of the mall's stores that pass the test, as ProductServerless, most popular first. */
    private static JsonArray flagged(Call call, Db.Mall mall, Predicate<Db.Product> test) {
        List<Object[]> found = new ArrayList<>();
        for (Db.Shop s : call.db.shops(mall.mallID)) {
            for (Db.Product p : call.db.products(s)) if (test.test(p)) found.add(new Object[] {p, s});
        }
        found.sort(Comparator.comparingInt(f -> -((Db.Product) f[0]).popularity));
        JsonArray list = new JsonArray();
        for (Object[] f : found) list.add(Views.productServerless(call, (Db.Product) f[0], (Db.Shop) f[1]));
        return list;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
