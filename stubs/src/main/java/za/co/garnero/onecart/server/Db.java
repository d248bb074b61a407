package za.co.garnero.onecart.server;

import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The replacement backend's in-memory store: what server/seed.json holds, plus what calls add (sessions,
 * guests, addresses, carts, one-time codes). Callers hold its lock (the server handles one call at a time).
 */
public final class Db {

    public static final class Customer {
        public int customerID;
        public String email = "";
        public String password = "";
        public String fname = "";
        public String sname = "";
        public String phone = "";
        public String imageURL = "";
        public boolean isReal;
        public String ownRefCode = "";
        public String usedRefCode = "";
        public int completedOrderID;
        public String deviceName = "";
        public String deviceOS = "";
        public String deviceToken = "";
        public String deviceAppVersion = "";
        public double walletBalance;
    }

    public static final class Session {
        public String token;
        public int customerID;
        /** Expiry in epoch milliseconds. */
        public long exp;
    }

    public static final class AddressType {
        public int id;
        public String name;
    }

    public static final class Address {
        public int addressID;
        public int customerID;
        public int addressTypeID;
        public int isDefault;
        public double lat;
        public double lng;
        public String streetNumber = "";
        public String address1 = "";
        public String address2 = "";
        public String building = "";
        public String company = "";
        public String suburb = "";
        public String city = "";
        public String state = "";
        public String country = "";
        public String postcode = "";
        public String deliveryNote = "";
    }

    public static final class Mall {
        public int mallID;
        public String name;
        public String dcCode;
        public double lat;
        public double lng;
        public double radiusKM;
        public double initialKM;
        public double initialPay;
        public double perKMPay;
        public int isClosed;
    }

    public static final class Vendor {
        public int vendorID;
        public String name;
    }

    /** A store: one vendor's branch in one mall. */
    public static final class Shop {
        public int storeID;
        public int vendorID;
        public int mallID;
        public int rootCategoryID;
        public String name;
        public String subtitle;
        public String slug;
        public double lat;
        public double lng;
        public int serviceCharge;
        public int minDelCharge;
        public int maxServiceCharge;
        public int isClosed;
        public int independent;
        public String instorePricing = "no";
    }

    public static final class Category {
        public int categoryID;
        public int parentID;
        public String name;
        public String slug;
    }

    /** A vendor's product; every store of the vendor sells it at these prices. */
    public static final class Product {
        public int productID;
        public int vendorID;
        public String name;
        public String description = "";
        public String barcode = "";
        public List<Integer> categoryIDs = new ArrayList<>();
        public double price;
        public double regularPrice;
        public int stock;
        public int isDeal;
        public int popularity;
        public int promoted;
        public int topSeller;
        public int isAlcohol;
        public int isTobacco;
    }

    public static final class Cart {
        public int cartID;
        public int customerID;
        public String couponCode = "";
        public List<CartItem> items = new ArrayList<>();
    }

    public static final class CartItem {
        public int storeID;
        public int productID;
        public int quantity;
        public String productNote;
        public String substitutionOption;
        public Integer substituteProductID;
        public Integer substituteQuantity;
    }

    /** A named shopping list (a "wishlist category") and the products in it. */
    public static final class ShoppingList {
        public int ID;
        public int customerID;
        public String categoryName = "";
        public List<ListItem> items = new ArrayList<>();
    }

    public static final class ListItem {
        public int productID;
        public int storeID;
        public int mallID;
    }

    public static final class Coupon {
        public String code;
        /** amount, percent or freedelivery. */
        public String kind;
        public double value;
    }

    public static final class SlotTime {
        public String from;
        public String to;
        public int capacity;
    }

    /** An order, made from the cart; one suborder per mall of its stores. */
    public static final class Order {
        public int orderID;
        public int customerID;
        public int bookingID;
        public int cartID;
        public int addressID;
        /** The booked slot's start, epoch milliseconds. */
        public long timeslot;
        public String dateCreated = "";
        public String couponCode = "";
        public String referCode = "";
        public double subTotal;
        public double deliveryFee;
        public double serviceFee;
        public double discount;
        public double tip;
        public int charityID;
        public double charityAmount;
        public double netAmount;
        public double paidTotal;
        public double refundedTotal;
        public String deliveryInstruction = "";
        public boolean refundToWallet;
        public String substituteOption = "";
        public String paymentType = "";
        public int isPaid;
        public String cancelReason;
        public List<SubOrder> suborders = new ArrayList<>();
    }

    public static final class SubOrder {
        public String subOrderID;
        public int mallID;
        /** 8 placed, 4 to 7 in progress (6 out for delivery), 9 and 11 finished. */
        public int statusID;
        public String shoppingStarted;
        public String shoppingCompleted;
        public String shopperName;
        public Double shopperRating;
        public String shopperComment;
        public String deliveryTaskID;
        public String deliveryTrackingURL;
        public String deliveryStarted;
        public String deliveryCompleted;
        public String driverName;
        public String driverPhone;
        public Double driverRating;
        public String driverComment;
        public int seenOrderReview;
        public List<OrderLine> lines = new ArrayList<>();
    }

    public static final class OrderLine {
        public int storeID;
        public int productID;
        public String name = "";
        public double price;
        public double regularPrice;
        public int quantity;
        public int foundQuantity;
        /** found, partial, outOfStock or substituted. */
        public String state = "found";
        public String substitutionOption;
        public Integer substituteProductID;
        public String substitutionName;
        public String productNote;
    }

    public static final class Payment {
        public int orderID;
        /** wallet, peach, walletpeach, ipay or walletipay. */
        public String type;
        public String checkoutID;
        public double amount;
        public double walletAmount;
        /** pending until paid. */
        public String status = "pending";
    }

    public static final class WalletTransaction {
        public int customerID;
        public double amount;
        public String orderID = "0";
        /** yyyy-MM-dd HH:mm:ss */
        public String date;
        public String description = "";
        /** Credit or Debit. */
        public String details;
    }

    public static final class Bank {
        public int bankID;
        public String bankName;
        public String branchCode;
    }

    public static final class BankAccount {
        public int customerID;
        public int bankID;
        public String bankName = "";
        public String branchCode = "";
        public String accHolderName = "";
        public String accNumber = "";
    }

    public static final class LoyaltyCardType {
        public int loyaltyCardTypeID;
        public String name;
        public String loyaltyCardType;
        public String nickname;
    }

    public static final class CustomerCard {
        public int customerID;
        public int loyaltyCardTypeID;
        public String cardNumber;
    }

    public static final class Review {
        public int orderID;
        public int overallRating;
        public int shopperRating;
        public int deliveryRating;
        public String overallNote = "";
        public String shopperNote = "";
        public String deliveryNote = "";
        public int tip;
    }

    public static final class Recipe {
        public int ID;
        public String Name;
        public int Category;
        public String CreatedBy = "";
        public String Description = "";
        public String Ingredients = "";
        public String Instructions = "";
        public int Serving;
        public int TotalTime;
        public List<RecipeItem> items = new ArrayList<>();
    }

    public static final class RecipeItem {
        public int productID;
        public int quantity;
    }

    public static final class CancelReason {
        public String reasonID;
        public String reason;
    }

    /** An address the place search knows, with its parts and coordinates. */
    public static final class Place {
        public String placeID;
        public String name;
        public String streetNumber = "";
        public String route = "";
        public String suburb = "";
        public String city = "";
        public String province = "";
        public String postcode = "";
        public String country = "";
        public double lat;
        public double lng;
    }

    public static final class ChatChannel {
        public String type = "messaging";
        public String id;
        public String name = "";
        public List<String> members = new ArrayList<>();
        public List<ChatMessage> messages = new ArrayList<>();
        /** Member id to the time (epoch milliseconds) up to which they have read. */
        public Map<String, Long> reads = new HashMap<>();
    }

    public static final class ChatMessage {
        public String id;
        public String userID;
        public String text = "";
        public String imageUrl;
        public long createdAt;
    }

    public static final class Otp {
        public String email;
        public String code;
        public String purpose;
        public long expiry;
    }

    public List<Customer> customers = new ArrayList<>();
    public List<Session> sessions = new ArrayList<>();
    public List<AddressType> addressTypes = new ArrayList<>();
    public List<Address> addresses = new ArrayList<>();
    public List<Mall> malls = new ArrayList<>();
    public List<Vendor> vendors = new ArrayList<>();
    public List<Shop> stores = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<Cart> carts = new ArrayList<>();
    public List<ShoppingList> shoppingLists = new ArrayList<>();
    public List<Coupon> coupons = new ArrayList<>();
    /** The delivery windows of each day, for every mall. */
    public List<SlotTime> slotTimes = new ArrayList<>();
    /** How many days ahead slots are offered, today included. */
    public int slotDays;
    /** Booked slots: slot timestamp to the number of bookings. */
    public Map<Long, Integer> bookings = new HashMap<>();
    public List<Otp> otps = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Payment> payments = new ArrayList<>();
    public List<WalletTransaction> transactions = new ArrayList<>();
    public List<Bank> banks = new ArrayList<>();
    public List<BankAccount> bankAccounts = new ArrayList<>();
    public List<LoyaltyCardType> loyaltyCardTypes = new ArrayList<>();
    public List<CustomerCard> customerCards = new ArrayList<>();
    public List<Review> reviews = new ArrayList<>();
    public List<Recipe> recipes = new ArrayList<>();
    public List<CancelReason> cancelReasons = new ArrayList<>();
    public List<Place> places = new ArrayList<>();
    public List<ChatChannel> channels = new ArrayList<>();
    /** Uploaded files (profile photos, chat images) by name, served back under customer/image/. */
    public Map<String, byte[]> uploads = new HashMap<>();
    /** The content store's documents: banners, messages and charities. */
    public JsonObject content = new JsonObject();
    private int lastId = 1000;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 24L * 60 * 60 * 1000;

    static Db seeded() {
        try (Reader in = new InputStreamReader(Db.class.getResourceAsStream("/server/seed.json"), StandardCharsets.UTF_8)) {
            return Json.GSON.fromJson(in, Db.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("server/seed.json", e);
        }
    }

    /** A new id, above every seeded one. */
    public int nextId() {
        return ++lastId;
    }

    // Sessions and customers

    public Session session(String token) {
        for (Session session : sessions) {
            if (session.token.equals(token) && session.exp > System.currentTimeMillis()) return session;
        }
        return null;
    }

    /** A new session of 30 days for the customer. */
    public Session openSession(int customerID) {
        Session session = new Session();
        session.token = "s" + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        session.customerID = customerID;
        session.exp = System.currentTimeMillis() + 30 * DAY;
        sessions.add(session);
        return session;
    }

    /** The token the app decodes: three dot-separated parts, the middle one standard Base64 of {iat, exp} in seconds. */
    public static String accessToken(Session session) {
        Base64.Encoder base64 = Base64.getEncoder();
        String claims = "{\"iat\":" + (System.currentTimeMillis() / 1000) + ",\"exp\":" + (session.exp / 1000) + "}";
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + session.token;
    }

    public Customer customer(int customerID) {
        for (Customer customer : customers) if (customer.customerID == customerID) return customer;
        return null;
    }

    public Customer customerByEmail(String email) {
        for (Customer customer : customers) if (customer.isReal && customer.email.equalsIgnoreCase(email.trim())) return customer;
        return null;
    }

    public Customer newGuest() {
        Customer guest = new Customer();
        guest.customerID = nextId();
        customers.add(guest);
        return guest;
    }

    // Addresses and malls

    public List<Address> addresses(int customerID) {
        return addresses.stream().filter(a -> a.customerID == customerID).collect(Collectors.toList());
    }

    public Address defaultAddress(int customerID) {
        for (Address address : addresses) if (address.customerID == customerID && address.isDefault != 0) return address;
        return null;
    }

    /** Makes the address the customer's only default one. */
    public void makeDefault(Address address) {
        for (Address other : addresses) if (other.customerID == address.customerID) other.isDefault = 0;
        address.isDefault = 1;
    }

    /** Great-circle distance in kilometres. */
    public static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The malls whose delivery radius holds the point, nearest first. */
    public List<Mall> mallsServing(double lat, double lng) {
        return malls.stream().filter(m -> km(lat, lng, m.lat, m.lng) <= m.radiusKM)
                .sorted(Comparator.comparingDouble(m -> km(lat, lng, m.lat, m.lng)))
                .collect(Collectors.toList());
    }

    /** The malls serving the customer's default address; none without one. */
    public List<Mall> mallsFor(int customerID) {
        Address address = defaultAddress(customerID);
        return address == null ? new ArrayList<>() : mallsServing(address.lat, address.lng);
    }

    /** The mall's delivery fee to a point: its initial pay covers initialKM, each further km costs perKMPay. */
    public static double deliveryCost(Mall mall, double km) {
        return Json.money(mall.initialPay + Math.max(0, km - mall.initialKM) * mall.perKMPay);
    }

    public Mall mall(int mallID) {
        for (Mall mall : malls) if (mall.mallID == mallID) return mall;
        return null;
    }

    // Stores and catalogue

    public Shop shop(int storeID) {
        for (Shop shop : stores) if (shop.storeID == storeID) return shop;
        return null;
    }

    public List<Shop> shops(int mallID) {
        return stores.stream().filter(s -> s.mallID == mallID).collect(Collectors.toList());
    }

    public Vendor vendor(int vendorID) {
        for (Vendor vendor : vendors) if (vendor.vendorID == vendorID) return vendor;
        return null;
    }

    public Product product(int productID) {
        for (Product product : products) if (product.productID == productID) return product;
        return null;
    }

    /** What the store sells: its vendor's products. */
    public List<Product> products(Shop shop) {
        return products.stream().filter(p -> p.vendorID == shop.vendorID).collect(Collectors.toList());
    }

    public Category category(int categoryID) {
        for (Category category : categories) if (category.categoryID == categoryID) return category;
        return null;
    }

    public List<Category> children(int categoryID) {
        return categories.stream().filter(c -> c.parentID == categoryID).collect(Collectors.toList());
    }

    /** Whether the product sits in the category or below it. */
    public boolean inCategory(Product product, int categoryID) {
        for (int id : product.categoryIDs) {
            for (Category c = category(id); c != null; c = c.parentID == 0 ? null : category(c.parentID)) {
                if (c.categoryID == categoryID) return true;
            }
        }
        return false;
    }

    // Carts

    /** The customer's cart, made empty on first use. */
    public Cart cart(int customerID) {
        for (Cart cart : carts) if (cart.customerID == customerID) return cart;
        Cart cart = new Cart();
        cart.cartID = nextId();
        cart.customerID = customerID;
        carts.add(cart);
        return cart;
    }

    public Order order(int orderID) {
        for (Order order : orders) if (order.orderID == orderID) return order;
        return null;
    }

    /** The suborder with that id, or null. */
    public SubOrder subOrder(String subOrderID) {
        for (Order order : orders) for (SubOrder sub : order.suborders) if (sub.subOrderID.equals(subOrderID)) return sub;
        return null;
    }

    public Coupon coupon(String code) {
        for (Coupon coupon : coupons) if (coupon.code.equalsIgnoreCase(code.trim())) return coupon;
        return null;
    }
}
