package za.co.garnero.onecart.server;

import com.google.gson.JsonObject;

/**
 * The wire shapes several endpoints share, built from the store. Where the app reads a field under
 * another spelling than its model declares (ID and id, ImageURL and imageURL, ...), both are sent.
 */
final class Views {

    private Views() {
    }

    static String productImage(Call c, Db.Product p) {
        return c.url("images/product-" + p.productID + ".png");
    }

    static String storeImage(Call c, Db.Shop s) {
        return c.url("images/store-" + s.storeID + ".png");
    }

    static String bannerImage(Call c, Db.Shop s) {
        return c.url("images/banner-" + s.storeID + ".png");
    }

    /** Whole percent off the regular price. */
    static int percentOff(Db.Product p) {
        return p.regularPrice <= 0 ? 0 : (int) Math.round((p.regularPrice - p.price) * 100 / p.regularPrice);
    }

    /** Product (the API's shape): quantity is the stock. */
    static JsonObject product(Call c, Db.Product p, Db.Shop s) {
        String image = productImage(c, p);
        return Json.obj("ID", p.productID, "id", p.productID, "productID", p.productID, "price", p.price,
                "quantity", p.stock, "regular_price", p.regularPrice, "storeID", s.storeID, "ts", 0,
                "vendorID", p.vendorID, "name", p.name, "productURL", c.url("products/" + p.productID),
                "ImageURL", image, "imageURL", image, "description", p.description,
                "instorePricing", String.valueOf("yes".equals(s.instorePricing)));
    }

    /** ProductServerless: quantity is the stock. */
    static JsonObject productServerless(Call c, Db.Product p, Db.Shop s) {
        return Json.obj("amountDiscount", Json.money(p.regularPrice - p.price), "dealID", p.isDeal != 0 ? p.productID : 0,
                "isDeal", p.isDeal, "percentageDiscount", percentOff(p), "price", p.price, "productID", p.productID,
                "quantity", p.stock, "regularPrice", p.regularPrice, "storeID", s.storeID, "vendorID", p.vendorID,
                "name", p.name, "barcode", p.barcode, "description", p.description, "imageURL", productImage(c, p));
    }

    static JsonObject storeServerless(Call c, Db db, Db.Shop s) {
        Db.Mall mall = db.mall(s.mallID);
        String image = storeImage(c, s);
        String banner = bannerImage(c, s);
        return Json.obj("storeID", s.storeID, "name", s.name, "subtitle", s.subtitle, "vendorID", s.vendorID,
                "locationID", s.mallID, "independent", s.independent, "latitude", s.lat, "longitude", s.lng,
                "rootCategoryID", s.rootCategoryID, "isClosed", s.isClosed, "mallID", s.mallID,
                "ImageURL", image, "imageURL", image, "slug", s.slug, "BannerImg", banner, "bannerImg", banner,
                "deliveryMethod", "delivery", "deliveryChargeType", "distance",
                "perKm", mall == null ? "0" : String.valueOf(mall.perKMPay), "excludeFromDel", "0",
                "serviceCharge", s.serviceCharge, "display", "1", "minDelCharge", s.minDelCharge,
                "maxServiceCharge", s.maxServiceCharge, "fix", 0, "instorePricing", s.instorePricing,
                "mallName", mall == null ? "" : mall.name);
    }

    static JsonObject storeAllStore(Call c, Db db, Db.Shop s) {
        Db.Mall mall = db.mall(s.mallID);
        String image = storeImage(c, s);
        String banner = bannerImage(c, s);
        return Json.obj("ID", s.storeID, "id", s.storeID, "BannerImg", banner, "bannerImg", banner,
                "categoryID", s.rootCategoryID, "delivery_charge_type", "distance", "exclude_from_del", "0", "fix", 0,
                "ImageURL", image, "imageURL", image, "latitude", s.lat, "locationID", s.mallID, "longitude", s.lng,
                "mallID", s.mallID, "min_del_charge", s.minDelCharge, "name", s.name,
                "per_km", mall == null ? 0 : (int) Math.round(mall.perKMPay), "service_charge", (double) s.serviceCharge,
                "slug", s.slug, "vendorID", s.vendorID, "delivery_method", "delivery", "instorePricing", s.instorePricing);
    }

    static JsonObject storeDetail(Call c, Db db, Db.Shop s) {
        Db.Mall mall = db.mall(s.mallID);
        String image = storeImage(c, s);
        String banner = bannerImage(c, s);
        return Json.obj("BannerImg", banner, "bannerImg", banner, "ID", s.storeID, "id", s.storeID,
                "ImageURL", image, "imageURL", image, "Location", mall == null ? "" : mall.name, "name", s.name,
                "slug", s.slug, "instorePricing", s.instorePricing);
    }

    /** An address as the serverless API gives it: isDefault 0 or 1, coordinates as numbers. */
    static JsonObject address(Db.Address a) {
        return Json.obj("addressID", a.addressID, "addressTypeID", a.addressTypeID, "isDefault", a.isDefault,
                "latitude", a.lat, "longitude", a.lng, "streetNumber", a.streetNumber, "address1", a.address1,
                "address2", a.address2, "building", a.building, "company", a.company, "suburb", a.suburb,
                "city", a.city, "state", a.state, "country", a.country, "postcode", a.postcode,
                "deliveryNote", a.deliveryNote);
    }

    /** An address as the API gives it (CustomerAddresses): IsDefault "1" or "0", coordinates as text. */
    static JsonObject customerAddress(Db db, Db.Address a) {
        Db.Customer customer = db.customer(a.customerID);
        String type = "";
        for (Db.AddressType t : db.addressTypes) if (t.id == a.addressTypeID) type = t.name;
        String isDefault = a.isDefault != 0 ? "1" : "0";
        return Json.obj("addressID", a.addressID, "addressTypeID", a.addressTypeID, "IsDefault", isDefault,
                "isDefault", isDefault, "address1", a.address1, "address2", a.address2, "addressType", type,
                "building", a.building, "city", a.city, "country", a.country, "company", a.company,
                "delivery_to", a.deliveryNote, "email", customer == null ? "" : customer.email,
                "fname", customer == null ? "" : customer.fname, "latitude", String.valueOf(a.lat),
                "longitude", String.valueOf(a.lng), "phone", customer == null ? "" : customer.phone,
                "postcode", a.postcode, "sname", customer == null ? "" : customer.sname, "state", a.state,
                "suburb", a.suburb);
    }

    static JsonObject user(Db.Customer u) {
        return Json.obj("fname", u.fname, "sname", u.sname, "customerID", u.customerID, "email", u.email,
                "phone", u.phone, "imageURL", u.imageURL, "timeSaved", "00:00:00", "distanceSaved", 0.0,
                "deviceAppVersion", u.deviceAppVersion);
    }

    static JsonObject login(Db db, Db.Session session) {
        Db.Customer customer = db.customer(session.customerID);
        return Json.obj("isReal", customer != null && customer.isReal, "accessToken", Db.accessToken(session),
                "oldAccessToken", session.token);
    }
}
