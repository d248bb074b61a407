package za.co.garnero.onecart.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Accounts: guest, e-mail, Google and Facebook sign-in, sign-up with a one-time code, the profile
 * (with its uploaded photo), password reset and change, and the account summary.
 */
final class AccountApi {

    private AccountApi() {
    }

    /** State of this domain that the store has no entity for, kept per store. */
    private static final class State {
        /** Facebook access token to the customer signed in with it. */
        final Map<String, Integer> facebook = new HashMap<>();
    }

    private static final Map<Db, State> STATES = new WeakHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long OTP_LIFE = 15 * 60 * 1000L;

    static void register(Router router) {
        router.add("POST", Router.SLS, "customer/guest", AccountApi::guest);
        router.add("POST", Router.SLS, "customer/login", AccountApi::login);
        router.add("POST", Router.SLS, "customer/login/google", AccountApi::google);
        router.add("POST", Router.SLS, "customer/login/facebook", AccountApi::facebook);
        router.add("POST", Router.SLS, "customer/verification/otp", AccountApi::signupOtp);
        router.add("POST", Router.SLS, "customer/signup", AccountApi::signup);
        router.add("GET", Router.SLS, "customer/profile", AccountApi::profile);
        router.add("PUT", Router.SLS, "customer/profile", AccountApi::updateProfile);
        router.add("GET", Router.SLS, "customer/image/{name}", AccountApi::image);
        router.add("PATCH", Router.SLS, "customer/otp/generate", AccountApi::resetOtp);
        router.add("PATCH", Router.SLS, "customer/reset/password", AccountApi::resetPassword);
        router.add("POST", Router.BASE, "changePassword", AccountApi::changePassword);
        router.add("POST", Router.BASE, "getMyAccount_API", AccountApi::myAccount);
    }

    /** A new guest with a session; a previous guest session hands its cart and address to it. */
    static void guest(Call call) throws Exception {
        Db.Customer guest = call.db.newGuest();
        device(call, guest);
        signedIn(call, guest, call.str("previousGuestSession"));
    }

    static void login(Call call) throws Exception {
        Db.Customer customer = byEmail(call.db, call.str("email"));
        if (customer == null) {
            call.sls(404, "There is no account with this e-mail address.", null);
        } else if (customer.password.isEmpty() || !customer.password.equals(call.str("password"))) {
            call.sls(400, "The e-mail address or password is incorrect.", null);
        } else {
            device(call, customer);
            signedIn(call, customer, call.str("guestSession"));
        }
    }

    /**
     * Signs in with the e-mail and names in the Google ID token's payload, making the customer on
     * first use. Google's signature can't be checked here (no keys, no network), so the token is
     * only read and its expiry honoured.
     */
    static void google(Call call) throws Exception {
        JsonObject claims = jwtPayload(call.str("idToken"));
        String email = claims == null ? "" : Json.str(claims, "email").trim();
        if (email.isEmpty()) {
            call.sls(400, "The Google sign-in could not be read. Please try again.", null);
            return;
        }
        long exp = (long) Json.number(claims, "exp");
        if (exp != 0 && exp * 1000 < System.currentTimeMillis()) {
            call.sls(400, "The Google sign-in has expired. Please try again.", null);
            return;
        }
        Db.Customer customer = byEmail(call.db, email);
        if (customer == null) {
            String[] name = names(call.str("name"));
            String fname = Json.str(claims, "given_name");
            String sname = Json.str(claims, "family_name");
            customer = newCustomer(call.db, email, fname.isEmpty() ? name[0] : fname, sname.isEmpty() ? name[1] : sname);
        }
        device(call, customer);
        signedIn(call, customer, call.str("guestSession"));
    }

    /** Signs in with the Facebook access token, which keys the customer (there is no Graph API here to ask who it is). */
    static void facebook(Call call) throws Exception {
        String token = call.str("idToken").trim();
        if (token.isEmpty()) {
            call.sls(400, "The Facebook sign-in could not be read. Please try again.", null);
            return;
        }
        Map<String, Integer> known = state(call.db).facebook;
        Db.Customer customer = known.containsKey(token) ? call.db.customer(known.get(token)) : null;
        if (customer == null) {
            String[] name = names(call.str("name"));
            customer = newCustomer(call.db, "", name[0], name[1]);
            known.put(token, customer.customerID);
        }
        device(call, customer);
        signedIn(call, customer, call.str("guestSession"));
    }

    /** Keeps a sign-up code for the e-mail (there is no mail: the code is only in the store). */
    static void signupOtp(Call call) throws Exception {
        String email = call.str("email").trim();
        if (!email.contains("@")) {
            call.sls(400, "Please enter a valid e-mail address.", null);
        } else if (byEmail(call.db, email) != null) {
            call.sls(409, "An account with this e-mail address already exists. Please sign in.", null);
        } else {
            newOtp(call.db, email, "signup");
            call.sls(200, "We have sent a one-time PIN to " + email + ".", new JsonObject());
        }
    }

    static void signup(Call call) throws Exception {
        Db db = call.db;
        String email = call.str("email").trim();
        if (!email.contains("@") || call.str("password").isEmpty()) {
            call.sls(400, "Please enter your e-mail address and a password.", null);
        } else if (byEmail(db, email) != null) {
            call.sls(409, "An account with this e-mail address already exists. Please sign in.", null);
        } else if (!useOtp(db, email, "signup", call.str("otp"))) {
            call.sls(400, "The one-time PIN is wrong or has expired.", null);
        } else {
            Db.Customer customer = newCustomer(db, email, call.str("fname"), call.str("sname"));
            customer.password = call.str("password");
            customer.phone = call.str("phone");
            String code = call.str("referrerCode").trim();
            for (Db.Customer c : db.customers) {
                if (!code.isEmpty() && c.isReal && c != customer && c.ownRefCode.equalsIgnoreCase(code)) customer.usedRefCode = c.ownRefCode;
            }
            device(call, customer);
            signedIn(call, customer, call.str("guestSession"));
        }
    }

    static void profile(Call call) throws Exception {
        Db.Session session = call.slsSession();
        if (session == null) return;
        call.sls(200, "Success", Views.user(call.db.customer(session.customerID)));
    }

    /** Saves names and phone; a photo sent as Base64 JPEG data is kept and served by URL, none or "" keeps the old one. */
    static void updateProfile(Call call) throws Exception {
        Db.Session session = call.slsSession();
        if (session == null) return;
        Db.Customer customer = call.db.customer(session.customerID);
        String image = call.str("imageURL").trim();
        if (image.startsWith("http://") || image.startsWith("https://")) {
            customer.imageURL = image;
        } else if (!image.isEmpty()) {
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(image);
            } catch (IllegalArgumentException e) {
                bytes = new byte[0];
            }
            if (bytes.length == 0) {
                call.sls(400, "The photo could not be read.", null);
                return;
            }
            String name = "profile-" + customer.customerID + "-" + call.db.nextId() + ".jpg";
            call.db.uploads.put(name, bytes);
            customer.imageURL = call.url(Router.SLS + "customer/image/" + name);
        }
        customer.fname = call.str("fname");
        customer.sname = call.str("sname");
        customer.phone = call.str("phone");
        call.sls(200, "Your profile has been updated.", Json.obj("fname", customer.fname, "sname", customer.sname,
                "phone", customer.phone, "imageURL", customer.imageURL));
    }

    /** An uploaded profile photo. */
    static void image(Call call) throws Exception {
        byte[] bytes = call.db.uploads.get(call.params.get("name"));
        if (bytes == null) {
            call.sls(404, "No such image.", null);
            return;
        }
        boolean png = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
        call.bytes(200, png ? "image/png" : "image/jpeg", bytes);
    }

    /** Keeps a password-reset code for a customer's e-mail. */
    static void resetOtp(Call call) throws Exception {
        String email = call.str("email").trim();
        if (byEmail(call.db, email) == null) {
            call.json(404, Json.obj("message", "There is no account with this e-mail address.", "status", "404"));
            return;
        }
        newOtp(call.db, email, "reset");
        call.json(200, Json.obj("message", "We have sent a one-time PIN to " + email + ".", "status", "200"));
    }

    static void resetPassword(Call call) throws Exception {
        String email = call.str("email").trim();
        Db.Customer customer = byEmail(call.db, email);
        if (customer == null) {
            call.json(404, Json.obj("message", "There is no account with this e-mail address.", "status", "404"));
        } else if (call.str("password").isEmpty()) {
            call.json(400, Json.obj("message", "Please enter a new password.", "status", "400"));
        } else if (!useOtp(call.db, email, "reset", call.str("otp"))) {
            call.json(400, Json.obj("message", "The one-time PIN is wrong or has expired.", "status", "400"));
        } else {
            customer.password = call.str("password");
            call.json(200, Json.obj("message", "Your password has been reset. Please sign in.", "status", "200"));
        }
    }

    static void changePassword(Call call) throws Exception {
        Db.Session session = call.baseSession();
        if (session == null) return;
        Db.Customer customer = call.db.customer(session.customerID);
        String password = call.str("password");
        String message;
        if (customer.password.isEmpty() || !customer.password.equals(call.str("oldpassword"))) {
            message = "Your old password is incorrect.";
        } else if (password.isEmpty() || !password.equals(call.str("confirmpassword"))) {
            message = "The new passwords do not match.";
        } else {
            customer.password = password;
            call.json(200, Json.obj("message", "Your password has been changed.", "status", "200"));
            return;
        }
        call.json(200, Json.obj("message", message, "status", "400"));
    }

    /** The customer's addresses and contact details; records the device the app reports. */
    static void myAccount(Call call) throws Exception {
        Db.Session session = call.baseSession();
        if (session == null) return;
        Db db = call.db;
        Db.Customer c = db.customer(session.customerID);
        c.deviceName = call.str("deviceName");
        c.deviceOS = call.str("deviceOS");
        c.deviceToken = call.str("deviceToken");
        c.deviceAppVersion = call.str("appVersion");
        JsonArray addresses = new JsonArray();
        for (Db.Address a : db.addresses(c.customerID)) addresses.add(Views.customerAddress(db, a));
        JsonObject contact = Json.obj("altEmail", "", "altPhone", "", "device_app_version", c.deviceAppVersion,
                "device_name", c.deviceName, "device_os", c.deviceOS, "device_token", c.deviceToken,
                "completedorderID", c.completedOrderID, "email", c.email, "fname", c.fname, "guide_status", "",
                "ownRefCode", c.ownRefCode, "phone", c.phone, "sname", c.sname, "usedRefCode", c.usedRefCode,
                "coupon_code", "", "textbefore", "", "fbshare", "", "ref_link", "",
                "distance_saved", "0", "time_saved", "00:00:00");
        call.baseOk(Json.obj("CustomerAddresses", addresses, "customerAddresses", addresses, "contact_detail", contact,
                "loyalty_card", new JsonArray(), "loyalty_detail", new JsonArray()));
    }

    // Helpers

    private static State state(Db db) {
        State state = STATES.get(db);
        if (state == null) STATES.put(db, state = new State());
        return state;
    }

    private static void device(Call call, Db.Customer customer) {
        customer.deviceName = call.str("deviceName");
        customer.deviceOS = call.str("deviceOS");
        customer.deviceToken = call.str("deviceToken");
        customer.deviceAppVersion = call.str("deviceAppVersion");
    }

    /** Opens a session for the customer, takes over the guest's cart and address, and answers the LoginResponse. */
    private static void signedIn(Call call, Db.Customer customer, String guestToken) throws Exception {
        carryOver(call.db, guestToken, customer);
        call.sls(200, "Success", Views.login(call.db, call.db.openSession(customer.customerID)));
    }

    /**
     * Moves a guest's cart lines (merged, quantities added) and default address (made the
     * customer's default) to the customer replacing it, and ends the guest's sessions.
     */
    private static void carryOver(Db db, String guestToken, Db.Customer to) {
        Db.Session old = guestToken.isEmpty() ? null : db.session(guestToken);
        Db.Customer guest = old == null ? null : db.customer(old.customerID);
        if (guest == null || guest.isReal || guest == to) return;
        Db.Cart from = null;
        for (Db.Cart cart : db.carts) if (cart.customerID == guest.customerID) from = cart;
        if (from != null) {
            db.carts.remove(from);
            Db.Cart into = db.cart(to.customerID);
            if (into.couponCode == null || into.couponCode.isEmpty()) into.couponCode = from.couponCode;
            for (Db.CartItem item : from.items) {
                Db.CartItem same = null;
                for (Db.CartItem line : into.items) {
                    if (line.storeID == item.storeID && line.productID == item.productID) same = line;
                }
                if (same == null) into.items.add(item);
                else same.quantity += item.quantity;
            }
        }
        Db.Address address = db.defaultAddress(guest.customerID);
        if (address != null) {
            Db.Address twin = null;
            for (Db.Address a : db.addresses(to.customerID)) {
                if (a.address1.equals(address.address1) && a.lat == address.lat && a.lng == address.lng) twin = a;
            }
            if (twin == null) address.customerID = to.customerID;
            else db.addresses.remove(address);
            db.makeDefault(twin == null ? address : twin);
        }
        db.sessions.removeIf(s -> s.customerID == guest.customerID);
    }

    /** The real customer with the e-mail address; none for a blank one (Facebook customers have none). */
    private static Db.Customer byEmail(Db db, String email) {
        return email.contains("@") ? db.customerByEmail(email) : null;
    }

    private static Db.Customer newCustomer(Db db, String email, String fname, String sname) {
        Db.Customer customer = db.newGuest();
        customer.isReal = true;
        customer.email = email;
        customer.fname = fname.trim();
        customer.sname = sname.trim();
        String letters = customer.fname.toUpperCase().replaceAll("[^A-Z]", "");
        customer.ownRefCode = (letters.length() > 6 ? letters.substring(0, 6) : letters) + customer.customerID;
        return customer;
    }

    /** First name and the rest of a full name. */
    private static String[] names(String full) {
        String name = full.trim();
        int space = name.indexOf(' ');
        return space < 0 ? new String[]{name, ""} : new String[]{name.substring(0, space), name.substring(space + 1).trim()};
    }

    /** The claims of a JWT (its middle part, base64url JSON), or null if it is not one. */
    private static JsonObject jwtPayload(String token) {
        String[] parts = token.trim().split("\\.");
        if (parts.length < 2) return null;
        try {
            byte[] json = Base64.getUrlDecoder().decode(parts[1].replace('+', '-').replace('/', '_'));
            return new JsonParser().parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A new six-digit code for the e-mail and purpose, replacing any earlier one. */
    private static void newOtp(Db db, String email, String purpose) {
        db.otps.removeIf(o -> o.email.equalsIgnoreCase(email) && o.purpose.equals(purpose));
        Db.Otp otp = new Db.Otp();
        otp.email = email;
        otp.purpose = purpose;
        otp.code = String.format("%06d", RANDOM.nextInt(1000000));
        otp.expiry = System.currentTimeMillis() + OTP_LIFE;
        db.otps.add(otp);
    }

    /** Whether the code is the live one for the e-mail and purpose; a right code is used up. */
    private static boolean useOtp(Db db, String email, String purpose, String code) {
        for (Db.Otp otp : db.otps) {
            if (otp.email.equalsIgnoreCase(email) && otp.purpose.equals(purpose) && otp.code.equals(code.trim())
                    && otp.expiry > System.currentTimeMillis()) {
                db.otps.remove(otp);
                return true;
            }
        }
        return false;
    }
}
