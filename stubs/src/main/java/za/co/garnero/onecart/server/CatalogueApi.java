package za.co.garnero.onecart.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Catalogue, search and deals: a store's products, categories and deals, filtered, sorted and paged as asked. */
final class CatalogueApi {

    private CatalogueApi() {
    }

    static void register(Router router) {
        router.add("POST", Router.BASE, "getStoreAPI", CatalogueApi::store);
        router.add("POST", Router.BASE, "getProductDetail", CatalogueApi::productDetail);
        router.add("POST", Router.BASE, "getSimilarProduct", CatalogueApi::similar);
        router.add("POST", Router.BASE, "getsearchAPI", CatalogueApi::search);
        router.add("POST", Router.BASE, "getCategoriwise_product_front", CatalogueApi::categoryProducts);
        router.add("POST", Router.BASE, "getWishlistOnlyProductID", CatalogueApi::wishlistProductIDs);
        router.add("POST", Router.BASE, "getCategorisedDeals", CatalogueApi::categorisedDeals);
        router.add("GET", Router.SLS, "products/promoted", CatalogueApi::promoted);
        router.add("GET", Router.SLS, "malls/deals", CatalogueApi::mallDeals);
    }

    /**
     * The store page: its detail, the mall's stores, its categories under categoryID with counts, one page
     * (cat_pageNumber, cat_perpage) of those categories with a page (pageNumber, perpage) of their products,
     * its top sellers, deals and the customer's favourites. The Store_* keys go out in the spellings the
     * code reads too (store_*, storeTodaySpecial for the deals, categoryWithProduct for the category page).
     */
    static void store(Call call) throws Exception {
        Db.Session session = call.baseSession();
        if (session == null) return;
        Db db = call.db;
        Db.Shop shop = db.shop(call.integer("storeID"));
        if (shop == null) {
            call.base("400", "This store is not available.", null);
            return;
        }
        int parentID = id(call.str("categoryID"), shop.rootCategoryID);
        String sort = call.str("sort");
        String sortType = call.str("sort_type");
        List<Db.Product> products = sorted(db.products(shop), sort, sortType);

        JsonArray categories = storeCategories(db, products, parentID);
        JsonArray categoryPage = new JsonArray();
        for (Object item : page(toList(categories), call.integer("cat_pageNumber"), call.integer("cat_perpage"))) {
            JsonObject category = (JsonObject) item;
            int categoryID = category.get("categoryID").getAsInt();
            List<Db.Product> inCategory = products.stream().filter(p -> db.inCategory(p, categoryID)).collect(Collectors.toList());
            categoryPage.add(categoryWithProducts(call, db.category(categoryID), inCategory,
                    page(inCategory, call.integer("pageNumber"), call.integer("perpage")), shop));
        }

        List<Db.Product> favourites = favourites(db, session.customerID, shop, products);
        JsonArray favouriteList = new JsonArray();
        for (Db.Product p : favourites) {
            JsonObject product = Views.product(call, p, shop);
            product.addProperty("vendorImage", Views.storeImage(call, shop));
            favouriteList.add(product);
        }
        JsonArray all = new JsonArray();
        for (Db.Shop s : db.shops(shop.mallID)) all.add(Views.storeAllStore(call, db, s));
        JsonObject detail = Views.storeDetail(call, db, shop);
        JsonArray bestSold = products(call, shop, products, p -> p.topSeller != 0);
        JsonArray deals = products(call, shop, products, p -> p.isDeal != 0);

        call.baseOk(Json.obj("Store_detail", detail, "store_detail", detail,
                "Store_all_store", all, "store_all_store", all,
                "Store_category", categories, "store_category", categories,
                "Store_category_with_product", categoryPage, "store_category_with_product", categoryPage,
                "categoryWithProduct", categoryPage,
                "Store_bestsold", bestSold, "store_bestsold", bestSold,
                "Store_favouritelist", favouriteList, "store_favouritelist", favouriteList,
                "Store_deals", deals, "store_deals", deals, "storeTodaySpecial", deals));
    }

    /** One product as the store sells it; "400" when the store does not sell it. */
    static void productDetail(Call call) throws Exception {
        Db.Shop shop = call.db.shop(call.integer("storeID"));
        Db.Product product = call.db.product(call.integer("productID"));
        if (shop == null || product == null || product.vendorID != shop.vendorID) {
            call.base("400", "Unfortunately this product is not available", null);
            return;
        }
        JsonArray details = new JsonArray();
        details.add(Views.product(call, product, shop));
        call.baseOk(details);
    }

    /** The store's other products in the product's categories, or those matching the search text when one is sent. */
    static void similar(Call call) throws Exception {
        Db db = call.db;
        Db.Shop shop = db.shop(call.integer("storeID"));
        int productID = call.integer("productID");
        Db.Product product = db.product(productID);
        String text = call.str("search").trim();
        if (shop == null || (text.isEmpty() && (product == null || product.vendorID != shop.vendorID))) {
            call.base("400", "Unfortunately this product is not available", null);
            return;
        }
        List<Db.Product> found = sorted(db.products(shop), "", "").stream()
                .filter(p -> p.productID != productID)
                .filter(p -> text.isEmpty() ? p.categoryIDs.stream().anyMatch(product.categoryIDs::contains) : matches(p, text))
                .collect(Collectors.toList());
        call.baseOk(products(call, shop, page(found, call.integer("pageNumber"), call.integer("perpage")), p -> true));
    }

    /**
     * Products of the store (or of the mall's stores when storeID is 0; every mall's when mallID is not a
     * mall) in categoryID when it names one, matching the search text, deals only for isDeal=1; sorted and
     * paged. search_category counts the matches under the category; "last" marks the final product.
     */
    static void search(Call call) throws Exception {
        Db db = call.db;
        Db.Shop shop = db.shop(call.integer("storeID"));
        if (shop == null && call.integer("storeID") != 0) {
            call.base("400", "This store is not available.", null);
            return;
        }
        List<Db.Shop> shops = new ArrayList<>();
        if (shop != null) shops.add(shop);
        else for (Db.Shop s : db.stores) if (db.mall(id(call.str("mallID"), 0)) == null || s.mallID == id(call.str("mallID"), 0)) shops.add(s);

        int categoryID = id(call.str("categoryID"), 0);
        String text = call.str("search").trim();
        boolean dealsOnly = call.integer("isDeal") == 1;
        Set<Integer> seen = new LinkedHashSet<>();
        List<Db.Product> found = new ArrayList<>();
        List<Db.Shop> sellers = new ArrayList<>();
        for (Db.Shop s : shops) {
            for (Db.Product p : db.products(s)) {
                if ((categoryID == 0 || db.inCategory(p, categoryID)) && matches(p, text)
                        && (!dealsOnly || p.isDeal != 0) && seen.add(p.productID)) {
                    found.add(p);
                    sellers.add(s);
                }
            }
        }
        List<Db.Product> ordered = sorted(found, call.str("sort"), call.str("sort_type"));
        List<Db.Product> pageOf = page(ordered, call.integer("pageNumber"), call.integer("perpage"));
        JsonArray results = new JsonArray();
        for (Db.Product p : pageOf) {
            JsonObject product = Views.product(call, p, sellers.get(found.indexOf(p)));
            product.addProperty("last", p == ordered.get(ordered.size() - 1));
            product.addProperty("queryID", "");
            results.add(product);
        }
        JsonArray categories = new JsonArray();
        if (categoryID != 0) categories = storeCategories(db, ordered, categoryID);
        else for (int root : shops.stream().map(s -> s.rootCategoryID).collect(Collectors.toCollection(LinkedHashSet::new))) {
            categories.addAll(storeCategories(db, ordered, root));
        }
        JsonArray all = new JsonArray();
        for (Db.Shop s : shop != null ? db.shops(shop.mallID) : shops) all.add(Views.storeAllStore(call, db, s));

        JsonObject details = Json.obj("Store_all_store", all, "search_category", categories, "search_product", results);
        if (shop != null) details.add("Store_detail", Views.storeDetail(call, db, shop));
        call.baseOk(details);
    }

    /**
     * A page of one category's products in the store, as a one-element list; an empty list when the
     * category holds none of the store's products.
     */
    static void categoryProducts(Call call) throws Exception {
        Db db = call.db;
        Db.Shop shop = db.shop(call.integer("storeID"));
        Db.Category category = db.category(id(call.str("categoryID"), 0));
        if (shop == null || category == null) {
            call.base("400", shop == null ? "This store is not available." : "This category is not available.", null);
            return;
        }
        List<Db.Product> inCategory = sorted(db.products(shop), call.str("sort"), call.str("sort_type")).stream()
                .filter(p -> db.inCategory(p, category.categoryID)).collect(Collectors.toList());
        JsonArray details = new JsonArray();
        if (!inCategory.isEmpty()) {
            details.add(categoryWithProducts(call, category, inCategory,
                    page(inCategory, call.integer("pageNumber"), call.integer("perpage")), shop));
        }
        call.baseOk(details);
    }

    /** The distinct products in any of the session customer's shopping lists (of every mall). */
    static void wishlistProductIDs(Call call) throws Exception {
        Db.Session session = call.baseSession();
        if (session == null) return;
        Set<Integer> ids = new LinkedHashSet<>();
        for (Db.ShoppingList list : call.db.shoppingLists) {
            if (list.customerID == session.customerID) for (Db.ListItem item : list.items) ids.add(item.productID);
        }
        JsonArray details = new JsonArray();
        for (int id : ids) details.add(Json.obj("productID", id));
        call.baseOk(details);
    }

    /**
     * The vendor's category tree from categoryID (0: its root), as sold by its store in the mall (mallID 0:
     * any of its stores): each category below the top one carries the deals in it or below it, and
     * categories without deals are left out. The top one carries none, as the app then draws its children.
     */
    static void categorisedDeals(Call call) throws Exception {
        Db db = call.db;
        int vendorID = call.integer("vendorID");
        int mallID = call.integer("mallID");
        Db.Shop shop = null;
        for (Db.Shop s : db.stores) if (shop == null && s.vendorID == vendorID && (mallID == 0 || s.mallID == mallID)) shop = s;
        if (shop == null) {
            call.base("400", "This vendor has no store in this mall.", null);
            return;
        }
        int categoryID = call.integer("categoryID") == 0 ? shop.rootCategoryID : call.integer("categoryID");
        Db.Category top = db.category(categoryID);
        if (top == null || !underRoot(db, top, shop.rootCategoryID)) {
            call.base("400", "This category is not available.", null);
            return;
        }
        List<Db.Product> deals = sorted(db.products(shop), "", "").stream().filter(p -> p.isDeal != 0).collect(Collectors.toList());
        JsonObject tree = dealCategory(call, db, top, deals);
        tree.add("products", null);
        call.baseOk(tree);
    }

    /** The promoted products of the mall's stores (every mall's for 0 or none). */
    static void promoted(Call call) throws Exception {
        if (call.slsSession() == null) return;
        List<Db.Shop> shops = mallShops(call);
        if (shops == null) return;
        JsonArray details = new JsonArray();
        for (Db.Shop s : shops) details.addAll(products(call, s, sorted(call.db.products(s), "", ""), p -> p.promoted != 0));
        call.baseOk(details);
    }

    /** One DealVendor per store of the mall (every mall's for 0 or none) that has deals, with a page (page, pageSize) of them. */
    static void mallDeals(Call call) throws Exception {
        if (call.slsSession() == null) return;
        List<Db.Shop> shops = mallShops(call);
        if (shops == null) return;
        int page = queryInt(call, "page", 1);
        int pageSize = queryInt(call, "pageSize", 20);
        JsonArray details = new JsonArray();
        for (Db.Shop s : shops) {
            Db.Mall mall = call.db.mall(s.mallID);
            List<Db.Product> deals = sorted(call.db.products(s), "", "").stream().filter(p -> p.isDeal != 0).collect(Collectors.toList());
            if (deals.isEmpty()) continue;
            JsonArray dealList = new JsonArray();
            for (Db.Product p : page(deals, page, pageSize)) {
                dealList.add(Json.obj("productID", p.productID, "name", p.name, "imageURL", Views.productImage(call, p),
                        "description", p.description, "vendorID", p.vendorID, "regularPrice", p.regularPrice,
                        "price", p.price, "quantity", p.stock, "popularity", p.popularity, "isDeal", p.isDeal,
                        "isAlcohol", p.isAlcohol, "isTobacco", p.isTobacco));
            }
            details.add(Json.obj("mallID", s.mallID, "storeID", s.storeID, "vendorID", s.vendorID, "storeName", s.name,
                    "mallName", mall == null ? "" : mall.name, "imageURL", Views.storeImage(call, s),
                    "categoryID", s.rootCategoryID, "deals", dealList));
        }
        call.sls(200, "Success", details);
    }

    // Helpers

    /** A whole-number id from text ("", "null" and other non-numbers give the fallback, as does 0). */
    private static int id(String text, int fallback) {
        int value = Json.whole(text);
        return value == 0 ? fallback : value;
    }

    private static int queryInt(Call call, String name, int fallback) {
        String value = call.query.get(name);
        return value == null ? fallback : id(value, fallback);
    }

    /** The stores of the query's mallID (0 or absent: every store); null after answering 404 for an unknown mall. */
    private static List<Db.Shop> mallShops(Call call) throws Exception {
        int mallID = queryInt(call, "mallID", 0);
        if (mallID == 0) return call.db.stores;
        if (call.db.mall(mallID) == null) {
            call.sls(404, "This mall is not available.", null);
            return null;
        }
        return call.db.shops(mallID);
    }

    /** Case-insensitive match of the text on name or description; a blank text matches all. */
    private static boolean matches(Db.Product p, String text) {
        String t = text.trim().toLowerCase();
        return t.isEmpty() || p.name.toLowerCase().contains(t) || p.description.toLowerCase().contains(t);
    }

    /**
     * Sorted by price or name, asc or desc, whichever of the two keys holds which; without a field, by
     * popularity (most popular first) unless a direction asks for price.
     */
    private static List<Db.Product> sorted(List<Db.Product> products, String sort, String sortType) {
        String field = "price".equals(sort) || "name".equals(sort) ? sort : "price".equals(sortType) || "name".equals(sortType) ? sortType : "";
        boolean desc = "desc".equals(sort) || "desc".equals(sortType);
        boolean asc = "asc".equals(sort) || "asc".equals(sortType);
        Comparator<Db.Product> order;
        if (field.equals("name")) order = Comparator.comparing(p -> p.name.toLowerCase());
        else if (field.equals("price") || asc || desc) order = Comparator.comparingDouble(p -> p.price);
        else order = Comparator.comparingInt((Db.Product p) -> -p.popularity);
        if (desc) order = order.reversed();
        List<Db.Product> result = new ArrayList<>(products);
        result.sort(order.thenComparing(p -> p.name.toLowerCase()));
        return result;
    }

    /** Page pageNumber (from 1) of perpage items; every item when perpage is 0. */
    private static <T> List<T> page(List<T> items, int pageNumber, int perpage) {
        if (perpage <= 0) return items;
        int from = (Math.max(pageNumber, 1) - 1) * perpage;
        return from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + perpage));
    }

    private static List<Object> toList(JsonArray array) {
        List<Object> list = new ArrayList<>();
        array.forEach(list::add);
        return list;
    }

    private static JsonArray products(Call call, Db.Shop shop, List<Db.Product> products, Predicate<Db.Product> keep) {
        JsonArray array = new JsonArray();
        for (Db.Product p : products) if (keep.test(p)) array.add(Views.product(call, p, shop));
        return array;
    }

    /** The children of parentID holding any of the products (StoreCategory), with their non-empty sub-categories and counts. */
    private static JsonArray storeCategories(Db db, List<Db.Product> products, int parentID) {
        JsonArray array = new JsonArray();
        for (Db.Category c : db.children(parentID)) {
            int total = count(db, products, c.categoryID);
            if (total == 0) continue;
            JsonArray subs = new JsonArray();
            for (Db.Category sub : db.children(c.categoryID)) {
                int subTotal = count(db, products, sub.categoryID);
                if (subTotal > 0) {
                    subs.add(Json.obj("categoryID", sub.categoryID, "id", sub.categoryID, "parentID", sub.parentID,
                            "totalproduct", subTotal, "name", sub.name, "slug", sub.slug));
                }
            }
            array.add(Json.obj("categoryID", c.categoryID, "name", c.name, "parentID", c.parentID, "slug", c.slug,
                    "isPersistentSearch", false, "totalproduct", total, "sub_category", subs));
        }
        return array;
    }

    private static int count(Db db, List<Db.Product> products, int categoryID) {
        return (int) products.stream().filter(p -> db.inCategory(p, categoryID)).count();
    }

    /** StoreCategoryWithProduct: totalproduct counts all of the category's products, product (and product_list) one page. */
    private static JsonObject categoryWithProducts(Call call, Db.Category c, List<Db.Product> all, List<Db.Product> page, Db.Shop shop) {
        JsonArray products = products(call, shop, page, p -> true);
        return Json.obj("categoryID", c.categoryID, "name", c.name, "parentID", c.parentID, "slug", c.slug,
                "totalproduct", all.size(), "product", products, "product_list", products, "categoryType", 0);
    }

    /** The products of the store the customer has in shopping lists; when none, the store's most popular ones. */
    private static List<Db.Product> favourites(Db db, int customerID, Db.Shop shop, List<Db.Product> sorted) {
        Set<Integer> listed = new LinkedHashSet<>();
        for (Db.ShoppingList list : db.shoppingLists) {
            if (list.customerID == customerID) for (Db.ListItem item : list.items) listed.add(item.productID);
        }
        List<Db.Product> favourites = sorted.stream().filter(p -> listed.contains(p.productID)).collect(Collectors.toList());
        if (!favourites.isEmpty()) return favourites;
        return sorted(sorted, "", "").stream().limit(POPULAR).collect(Collectors.toList());
    }

    /** How many of the store's most popular products stand in for favourites a customer has none of. */
    private static final int POPULAR = 5;

    private static boolean underRoot(Db db, Db.Category c, int rootID) {
        for (; c != null; c = c.parentID == 0 ? null : db.category(c.parentID)) if (c.categoryID == rootID) return true;
        return false;
    }

    /** RecursiveCategory: the deals in the category or below it, and its children that hold any. */
    private static JsonObject dealCategory(Call call, Db db, Db.Category c, List<Db.Product> deals) {
        JsonArray products = new JsonArray();
        for (Db.Product p : deals) {
            if (!db.inCategory(p, c.categoryID)) continue;
            String image = Views.productImage(call, p);
            products.add(Json.obj("productID", p.productID, "name", p.name, "ImageURL", image, "imageURL", image,
                    "description", p.description, "vendorID", p.vendorID, "regular_price", p.regularPrice,
                    "price", p.price, "quantity", p.stock, "popularity", p.popularity, "isDeal", p.isDeal));
        }
        JsonArray children = new JsonArray();
        for (Db.Category child : db.children(c.categoryID)) {
            if (deals.stream().anyMatch(p -> db.inCategory(p, child.categoryID))) children.add(dealCategory(call, db, child, deals));
        }
        return Json.obj("categoryID", c.categoryID, "parentID", c.parentID, "name", c.name, "slug", c.slug,
                "products", products, "children", children);
    }
}
