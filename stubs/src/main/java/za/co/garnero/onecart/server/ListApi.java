package za.co.garnero.onecart.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The session customer's shopping lists ("wishlist categories"), moving them to and from the cart and
 * orders, recipes (shown and put into the cart), and the invite texts and referral link.
 */
final class ListApi {

    /** The app's link host: links there open the app (the manifest's intent filter). */
    private static final String LINK_HOST = "https://links.shop.example/";

    private ListApi() {
    }

    static void register(Router router) {
        router.add("POST", Router.BASE, "getWishlistCategorylist", ListApi::lists);
        router.add("POST", Router.BASE, "addtoWishlistCategory", ListApi::addList);
        router.add("POST", Router.BASE, "addtoProductWishlist", ListApi::addProduct);
        router.add("POST", Router.BASE, "removefromWishlistCategorylist", ListApi::removeList);
        router.add("POST", Router.BASE, "removeWishlist", ListApi::removeProduct);
        router.add("POST", Router.BASE, "wishlistToCart", ListApi::listToCart);
        router.add("POST", Router.BASE, "OrderToWishlist_Front", ListApi::orderToList);
        router.add("POST", Router.BASE, "CheckWishlistcate", ListApi::checkList);
        router.add("POST", Router.BASE, "getRecipes", ListApi::recipes);
        router.add("POST", Router.BASE, "getRecipe", ListApi::recipe);
        router.add("POST", Router.BASE, "addRecipeToCart", ListApi::recipeToCart);
        router.add("POST", Router.BASE, "getRefDeepLink", ListApi::refLink);
        router.add("GET", Router.SLS, "customer/profile/invite", ListApi::invite);
    }

    // Shopping lists

    /** The customer's lists, oldest first, each with its products (ProductX); ID is sent as id too. */
    static void lists(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        JsonArray details = new JsonArray();
        for (Db.ShoppingList list : c.db.shoppingLists) {
            if (list.customerID != session.customerID) continue;
            JsonArray products = new JsonArray();
            for (Db.ListItem item : list.items) {
                Db.Product p = c.db.product(item.productID);
                if (p != null) products.add(productX(c, p, item));
            }
            details.add(Json.obj("ID", list.ID, "id", list.ID, "categoryName", list.categoryName, "products", products));
        }
        c.baseOk(details);
    }

    /** A new empty list; a blank name or one the customer already has (ignoring case) is refused. */
    static void addList(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        String name = c.str("categoryName").trim();
        String refusal = nameRefusal(c.db, session.customerID, name);
        if (refusal != null) {
            reply(c, "400", refusal);
            return;
        }
        newList(c.db, session.customerID, name);
        reply(c, "200", "Shopping list \"" + name + "\" created.");
    }

    /** Adds the product, with its store and that store's mall, to the customer's list wishlistcatID. */
    static void addProduct(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        Db.ShoppingList list = list(c.db, session.customerID, c.integer("wishlistcatID"));
        Db.Product p = c.db.product(c.integer("productID"));
        Db.Shop shop = c.db.shop(c.integer("storeID"));
        if (list == null) {
            reply(c, "404", "This shopping list could not be found.");
        } else if (p == null) {
            reply(c, "404", "This product could not be found.");
        } else if (shop == null || shop.vendorID != p.vendorID) {
            reply(c, "400", "This store does not sell " + p.name + ".");
        } else if (find(list, p.productID) != null) {
            reply(c, "200", p.name + " is already in \"" + list.categoryName + "\".");
        } else {
            Db.ListItem item = new Db.ListItem();
            item.productID = p.productID;
            item.storeID = shop.storeID;
            item.mallID = shop.mallID;
            list.items.add(item);
            reply(c, "200", p.name + " added to \"" + list.categoryName + "\".");
        }
    }

    static void removeList(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        Db.ShoppingList list = list(c.db, session.customerID, c.integer("wishlistcatID"));
        if (list == null) {
            reply(c, "404", "This shopping list could not be found.");
            return;
        }
        c.db.shoppingLists.remove(list);
        reply(c, "200", "Shopping list \"" + list.categoryName + "\" removed.");
    }

    /** Takes the product out of every list of the customer's. */
    static void removeProduct(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        int productID = c.integer("productID");
        int removed = 0;
        for (Db.ShoppingList list : c.db.shoppingLists) {
            if (list.customerID != session.customerID) continue;
            int before = list.items.size();
            list.items.removeIf(item -> item.productID == productID);
            removed += before - list.items.size();
        }
        Db.Product p = c.db.product(productID);
        String name = p == null ? "The product" : p.name;
        c.base("200", removed > 0 ? name + " removed from your shopping lists." : name + " is not in your shopping lists.", null);
    }

    /**
     * Puts every product of the list into the cart, in the store of its vendor in the mall sent: one of
     * each, or one more where the cart has the line. Products out of stock or not sold in the mall are
     * skipped and named in the message; "400" when none could be added.
     */
    static void listToCart(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        Db.ShoppingList list = list(c.db, session.customerID, c.integer("wishlistID"));
        Db.Mall mall = c.db.mall(c.integer("mallID"));
        if (list == null) {
            c.base("404", "This shopping list could not be found.", null);
            return;
        }
        if (mall == null) {
            c.base("400", "Please choose a mall to shop from.", null);
            return;
        }
        if (list.items.isEmpty()) {
            c.base("400", "\"" + list.categoryName + "\" has no items.", null);
            return;
        }
        Db.Cart cart = c.db.cart(session.customerID);
        Added added = new Added();
        for (Db.ListItem item : list.items) added.add(c.db, cart, mall, c.db.product(item.productID), 1);
        c.base(added.count > 0 ? "200" : "400", added.message("\"" + list.categoryName + "\"", mall), null);
    }

    /** A new list named ordername holding the products of the customer's order (each once, with its store and mall). */
    static void orderToList(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        Db.Order order = c.db.order(c.integer("orderID"));
        String name = c.str("ordername").trim();
        if (order == null || order.customerID != session.customerID) {
            c.base("404", "This order could not be found.", null);
            return;
        }
        String refusal = nameRefusal(c.db, session.customerID, name);
        if (refusal != null) {
            c.base("400", refusal, null);
            return;
        }
        Db.ShoppingList list = newList(c.db, session.customerID, name);
        for (Db.SubOrder sub : order.suborders) {
            for (Db.OrderLine line : sub.lines) {
                if (c.db.product(line.productID) == null || find(list, line.productID) != null) continue;
                Db.Shop shop = c.db.shop(line.storeID);
                Db.ListItem item = new Db.ListItem();
                item.productID = line.productID;
                item.storeID = line.storeID;
                item.mallID = shop == null ? sub.mallID : shop.mallID;
                list.items.add(item);
            }
        }
        c.base("200", "Shopping list \"" + name + "\" saved with " + list.items.size() + " item(s).", null);
    }

    /**
     * CheckWishlistCatResp: the cart lines a list of that name would hold (ProductCartServerless, as in
     * GET cart), under results; status "400" with the lines when the customer already has the name.
     */
    static void checkList(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        String name = c.str("categoryName").trim();
        JsonArray results = new JsonArray();
        for (JsonElement vendor : CartApi.cartView(c, c.db.cart(session.customerID)).getAsJsonArray("vendors")) {
            results.addAll(vendor.getAsJsonObject().getAsJsonArray("products"));
        }
        String refusal = nameRefusal(c.db, session.customerID, name);
        String message = refusal != null ? refusal : results.size() == 0 ? "Your cart is empty."
                : "Your " + results.size() + " cart item(s) will be saved as \"" + name + "\" when you order.";
        c.json(200, Json.obj("status", refusal != null ? "400" : "200", "message", message, "total_records", results.size(),
                "details", new JsonArray(), "results", results));
    }

    // Recipes

    /** Every recipe: name, id (and ID), image and category; Name and RecipeImage are sent as name and recipeImage too. */
    static void recipes(Call c) throws Exception {
        JsonArray results = new JsonArray();
        for (Db.Recipe r : c.db.recipes) {
            String image = recipeImage(c, r);
            results.add(Json.obj("Name", r.Name, "name", r.Name, "id", r.ID, "ID", r.ID, "RecipeImage", image,
                    "recipeImage", image, "Category", r.Category));
        }
        c.json(200, Json.obj("results", results, "status", results.size() > 0 ? "200" : "404",
                "message", results.size() > 0 ? "Success" : "No recipes found."));
    }

    /**
     * One recipe; price is the sum of its items (price times quantity; a vendor's product costs the same
     * in every store). "404" with no results for an unknown id.
     */
    static void recipe(Call c) throws Exception {
        Db.Recipe r = recipe(c.db, c.integer("recipeID"));
        JsonArray results = new JsonArray();
        if (r == null) {
            c.json(200, Json.obj("results", results, "status", "404", "message", "This recipe could not be found."));
            return;
        }
        double price = 0;
        for (Db.RecipeItem item : r.items) {
            Db.Product p = c.db.product(item.productID);
            if (p != null) price += p.price * item.quantity;
        }
        results.add(Json.obj("Category", r.Category, "CreatedBy", r.CreatedBy, "Description", r.Description, "ID", r.ID,
                "Ingredients", r.Ingredients, "Instructions", r.Instructions, "Name", r.Name, "RecipeImage", recipeImage(c, r),
                "Serving", r.Serving, "TotalTime", r.TotalTime, "price", Json.money(price)));
        c.json(200, Json.obj("results", results, "status", "200", "message", "Success"));
    }

    /** Puts the recipe's items into the cart in the stores of the mall sent, as listToCart does, each in its quantity. */
    static void recipeToCart(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        Db.Recipe r = recipe(c.db, c.integer("recipeID"));
        Db.Mall mall = c.db.mall(c.integer("mallID"));
        if (r == null) {
            reply(c, "400", "This recipe could not be found.");
            return;
        }
        if (mall == null) {
            reply(c, "400", "Please choose a mall to shop from.");
            return;
        }
        Db.Cart cart = c.db.cart(session.customerID);
        Added added = new Added();
        for (Db.RecipeItem item : r.items) added.add(c.db, cart, mall, c.db.product(item.productID), Math.max(1, item.quantity));
        reply(c, added.count > 0 ? "200" : "400", added.message(r.Name, mall));
    }

    // Invites

    /** Generic texts (the call carries no credential): what a referral code is worth, taken from the amount coupon. */
    static void invite(Call c) throws Exception {
        double value = 0;
        for (Db.Coupon coupon : c.db.coupons) if (coupon.kind.equals("amount")) value = coupon.value;
        String worth = value > 0 ? String.format(Locale.ENGLISH, "R%.2f off", value) : "a discount on";
        c.sls(200, "Success", Json.obj(
                "orderSuccessMessage", "Thank you for your order! Invite your friends with your referral code: they get "
                        + worth + " their first order.",
                "socialMessage", "Get " + worth + " your first order: sign up with my referral code.",
                "invitelink", LINK_HOST));
    }

    /** GetRefDeepLInkResponse: a link on the app's link host carrying the customer's ownRefCode; "404" for none (guests). */
    static void refLink(Call c) throws Exception {
        Db.Session session = c.baseSession();
        if (session == null) return;
        Db.Customer customer = c.db.customer(session.customerID);
        if (customer == null || !customer.isReal || customer.ownRefCode.isEmpty()) {
            c.json(200, Json.obj("status", "404", "message", "Sign up to get your own referral code.", "url", ""));
            return;
        }
        c.json(200, Json.obj("status", "200", "message", "Success",
                "url", LINK_HOST + "refer?type=refer&ref_code=" + customer.ownRefCode));
    }

    // Helpers

    /** A bare {message, status} answer. */
    private static void reply(Call c, String status, String message) throws Exception {
        c.json(200, Json.obj("message", message, "status", status));
    }

    private static Db.ShoppingList list(Db db, int customerID, int id) {
        for (Db.ShoppingList list : db.shoppingLists) if (list.ID == id && list.customerID == customerID) return list;
        return null;
    }

    private static Db.ShoppingList newList(Db db, int customerID, String name) {
        Db.ShoppingList list = new Db.ShoppingList();
        list.ID = db.nextId();
        list.customerID = customerID;
        list.categoryName = name;
        db.shoppingLists.add(list);
        return list;
    }

    /** Why a list can't take this name (blank, or one of the customer's lists has it, ignoring case); null if it can. */
    private static String nameRefusal(Db db, int customerID, String name) {
        if (name.isEmpty()) return "Please enter a shopping list name.";
        for (Db.ShoppingList list : db.shoppingLists) {
            if (list.customerID == customerID && list.categoryName.equalsIgnoreCase(name)) {
                return "You already have a shopping list named \"" + list.categoryName + "\".";
            }
        }
        return null;
    }

    private static Db.ListItem find(Db.ShoppingList list, int productID) {
        for (Db.ListItem item : list.items) if (item.productID == productID) return item;
        return null;
    }

    private static Db.Recipe recipe(Db db, int id) {
        for (Db.Recipe r : db.recipes) if (r.ID == id) return r;
        return null;
    }

    private static String recipeImage(Call c, Db.Recipe r) {
        return c.url("images/recipe-" + r.ID + ".png");
    }

    /** What a batch of additions to the cart did: how many lines, and the products skipped and why. */
    private static final class Added {
        int count;
        final List<String> outOfStock = new ArrayList<>();
        final List<String> notInMall = new ArrayList<>();

        /** Adds quantity of the product in its vendor's store in the mall, onto the line if there is one. */
        void add(Db db, Db.Cart cart, Db.Mall mall, Db.Product p, int quantity) {
            if (p == null) return;
            Db.Shop shop = null;
            for (Db.Shop s : db.shops(mall.mallID)) if (shop == null && s.vendorID == p.vendorID) shop = s;
            if (shop == null) {
                notInMall.add(p.name);
                return;
            }
            Db.CartItem line = null;
            for (Db.CartItem item : cart.items) if (item.productID == p.productID && item.storeID == shop.storeID) line = item;
            int total = (line == null ? 0 : line.quantity) + quantity;
            if (total > p.stock) {
                outOfStock.add(p.name);
                return;
            }
            if (line == null) {
                line = new Db.CartItem();
                line.productID = p.productID;
                line.storeID = shop.storeID;
                cart.items.add(line);
            }
            line.quantity = total;
            count++;
        }

        String message(String what, Db.Mall mall) {
            StringBuilder text = new StringBuilder(count > 0 ? count + " item(s) from " + what + " added to your cart."
                    : "Nothing from " + what + " could be added to your cart.");
            if (!outOfStock.isEmpty()) text.append(" Out of stock: ").append(String.join(", ", outOfStock)).append('.');
            if (!notInMall.isEmpty()) text.append(" Not sold at ").append(mall.name).append(": ").append(String.join(", ", notInMall)).append('.');
            return text.toString();
        }
    }

    /** ProductX: a list item as the lists show it, with its store and mall. */
    private static JsonObject productX(Call c, Db.Product p, Db.ListItem item) {
        Db.Vendor vendor = c.db.vendor(p.vendorID);
        JsonArray vendors = new JsonArray();
        vendors.add(Json.obj("ID", p.vendorID, "email_id", "", "name", vendor == null ? "" : vendor.name));
        int off = Views.percentOff(p);
        return Json.obj("ID", p.productID, "barcode", p.barcode, "categoryID", p.categoryIDs, "description", p.description,
                "featured", p.promoted, "imageURL", Views.productImage(c, p), "mallID", item.mallID, "name", p.name,
                "offerDesc", p.isDeal != 0 && off > 0 ? off + "% off" : "", "price", p.price, "productID", p.productID,
                "productType", "simple", "productURL", c.url("products/" + p.productID), "regular_price", p.regularPrice,
                "slug", p.name.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""),
                "storeID", item.storeID, "vendorID", p.vendorID, "vendors", vendors);
    }
}
