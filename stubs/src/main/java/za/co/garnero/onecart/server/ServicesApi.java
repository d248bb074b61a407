/*
 * The app's chat backend endpoints (chat/customer/authenticate and chat/customer/file, serverless) and the
 * services that the stand-ins for Stream chat, Algolia, Google Places and Tookan talk to, all computed from
 * the store. Each service answers in the shape of the real service's REST answer, so a stand-in can map it
 * onto the library's models as the real library does. The services' paths are below the server root
 * (http://127.0.0.1:<port>/services/...); query values are URL-encoded, "|" as %7C.
 *
 * CHAT (Stream). Users: "customer-<customerID>" and "shopper-<name slug>". A channel is made for each of the
 * customer's suborders that has a shopper: id "order-<subOrderID>", type "messaging", name "Order <subOrderID>",
 * members the customer and the shopper. Every call under services/chat/ carries the user token that
 * chat/customer/authenticate issued, as header "Authorization: <token>" (a "Bearer " prefix is allowed); a bad
 * token is HTTP 401. Errors are {code, message, StatusCode} with the HTTP code (400 bad request, 403 not a
 * member, 404 no such channel). Times are ISO-8601 UTC. Shapes:
 *   User    {id, name, role:"user", online, last_active?, image?}; online = a call in the last 60 s, not disconnected
 *   Message {id, cid, type:"regular", text, user:User, attachments:[{type:"image", image_url, thumb_url}], created_at,
 *            updated_at, latest_reactions:[], own_reactions:[], reaction_counts:{}, mentioned_users:[], reply_count:0}
 *   Member  {user_id, user:User, role:"member", channel_role:"channel_member", created_at, updated_at}
 *   Read    {user:User, last_read, unread_messages}
 *   ChannelState {channel:{id, type, cid, name, created_at, updated_at, last_message_at?, member_count, frozen:false},
 *            messages:[Message] (oldest first), members:[Member], read:[Read], watcher_count, watchers:[User]}
 *   Event   {seq, type, cid, channel_id, channel_type, user:User, created_at, message?:Message}; types message.new,
 *            message.read, typing.start, typing.stop (or any type sent), user.watching.start, user.watching.stop
 * Requests:
 *   POST   services/chat/connect {user_details:{id, name}} -> {type:"health.check", connection_id, cid:"*", created_at,
 *          me:User + {devices, unread_count, total_unread_count, unread_channels}} (the user comes online)
 *   POST   services/chat/disconnect -> {} (offline; stops watching every channel)
 *   POST   services/chat/channels {filter_conditions, sort:[{field, direction}], limit (10), offset, message_limit (25),
 *          watch} -> {channels:[ChannelState]}; only channels the user is a member of; filters on members, id, type,
 *          cid, name with $and $or $nor $in $nin $eq $ne or a plain value ({"$and":[{"members":{"$in":["u"]}}]});
 *          sort on last_message_at (default, newest first) or created_at
 *   POST   services/chat/channels/{type}/{id}/query {data:{name, members:[ids]}, watch, messages:{limit (25), id_lt}}
 *          -> ChannelState; gets the channel, or makes it with the members given plus the caller (get or create)
 *   POST   services/chat/channels/{type}/{id}/stop-watching -> {}
 *   POST   services/chat/channels/{type}/{id}/message {message:{id?, text, attachments:[{type:"image", image_url}]}}
 *          -> {message:Message}; a text or an image is needed; a used id is 409
 *   GET    services/chat/channels/{type}/{id}/messages?limit=25&id_lt=<message id> -> {messages:[Message]}
 *   POST   services/chat/channels/{type}/{id}/read -> {event:Event} (the caller has read everything up to now)
 *   POST   services/chat/channels/{type}/{id}/event {event:{type:"typing.start"}} -> {event:Event}
 *   GET    services/chat/members?payload={"type","id","filter_conditions":{"id":{"$nin":[..]}},"limit","offset"}
 *          -> {members:[Member]} (filters on id and name)
 *   GET    services/chat/events?after=<seq>[&cid=<cid>] -> {events:[Event]} of the user's channels, after seq
 *          (what the websocket would push; poll it; seq grows across all channels)
 *   GET    services/chat/devices -> {devices:[{id, push_provider:"firebase", user_id, created_at}]}
 *   POST   services/chat/devices {id, push_provider} -> {};  DELETE services/chat/devices?id=<id> -> {}
 * An image for a message is first sent to POST serverless/chat/customer/file; its details.file is the image_url.
 *
 * SEARCH (Algolia). POST services/search/1/indexes/{star}/queries, {star} being a literal "*" as in Algolia's path,
 * {requests:[{indexName, params:"query=ban&hitsPerPage=70&page=0&filters=pricing.storeId%3A11&clickAnalytics=true"}]}
 * (the fields may also be given as members of the request) -> {results:[{hits, nbHits, page, nbPages, hitsPerPage,
 * exhaustiveNbHits, query, params, index, processingTimeMS, queryID}]}, one per request in order. hitsPerPage is 20
 * and page 0 unless given. No credential is checked. Indices:
 *   products: {objectID, ID, name, imageURL, productImg, description, stock:[{storeId:"11", quantity:"80"}],
 *     pricing:[{storeId:11, originalPrice, percentageDiscount (a fraction: price = originalPrice*(1-it)),
 *     discountStartDate, discountEndDate}], vendor:{id:"1", name, image}, categories:{lvl0:["Dairy"],
 *     lvl1:["Dairy > Milk"]}, popularity, _highlightResult:{name, description}}; one record per product,
 *     priced at each store of its vendor
 *   products_query_suggestions: {objectID, query (a product name, lower case), popularity, nb_words,
 *     products:{exact_nb_hits}, _highlightResult:{query}}
 * Every query word must be a prefix of a word of the record (name, description, categories.lvl1; a
 * suggestion's query); an empty query matches all. _highlightResult.<attr> = {value with <em>..</em> around
 * the matched prefixes, matchLevel none|partial|full, fullyHighlighted, matchedWords}. Filters: attr:value or
 * attr:"value" terms joined by AND and OR (OR binds first), NOT before a term, on any attribute path
 * (pricing.storeId, categories.lvl0, vendor.id, ...), case-insensitive. An unknown index is HTTP 404 {message, status}.
 *
 * PLACES (Google Places web service). No key is checked. Answers are HTTP 200 with a status.
 *   GET services/places/autocomplete/json?input=<text>&components=country:za&types=address
 *       &locationbias=rectangle:<swlat>,<swlng>|<nelat>,<nelng> -> {status:"OK"|"ZERO_RESULTS"|"INVALID_REQUEST",
 *       predictions:[{place_id, reference, description, structured_formatting:{main_text, secondary_text,
 *       main_text_matched_substrings:[{offset, length}]}, matched_substrings, terms:[{offset, value}], types}]}
 *       (at most 5; each input word a prefix of a word of the description; places inside the bias first)
 *   GET services/places/details/json?place_id=<id> -> {status:"OK"|"NOT_FOUND"|"INVALID_REQUEST", result:{place_id,
 *       name, formatted_address, geometry:{location:{lat, lng}, viewport}, address_components:[{long_name,
 *       short_name, types}], types}}
 *
 * TRACKING (Tookan, and the Google Directions answer its SDK reads). No key is checked.
 *   GET services/tracking/tasks/{deliveryTaskID} -> {status:200, message, data:{job_id, order_id, job_status
 *       (6 unassigned, 0 assigned, 1 started, 4 arrived, 2 successful, 9 cancelled), job_status_text, job_address,
 *       job_latitude, job_longitude, job_pickup_name, job_pickup_latitude, job_pickup_longitude, fleet_name,
 *       fleet_phone, license, fleet_latitude, fleet_longitude, started_at?, eta_minutes, distance_remaining_m,
 *       route:[{latitude, longitude}]}}; unknown task: HTTP 404 {status:404, message, data:null}.
 *       The route runs from the suborder's mall to the order's delivery address; from the start of delivery
 *       (status 6, at deliveryStarted, or when first asked if that is not set) the driver moves along it at
 *       30 km/h; before that the driver waits at the mall, after it (9, 11) is at the address. Poll it.
 *   GET services/tracking/directions/json?origin=lat,lng&destination=lat,lng[&waypoints=optimize:true|lat,lng|..]
 *       -> {status:"OK"|"INVALID_REQUEST", routes:[{summary, legs:[{distance:{value m, text}, duration:{value s,
 *       text}, start_location, end_location, steps}], overview_polyline:{points (encoded)}, bounds, waypoint_order}]},
 *       on the same kind of route as the tasks' and at the same speed.
 */
package za.co.garnero.onecart.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ServicesApi {

    private static final String CHAT = "services/chat/";
    private static final String CHANNEL = CHAT + "channels/{type}/{id}/";
    /** Signs the chat user tokens. */
    private static final byte[] TOKEN_KEY = "onecart-replacement-chat".getBytes(StandardCharsets.UTF_8);
    /** How long after a user's last call they count as online. */
    private static final long ONLINE_MS = 60_000;
    /** The driver's average speed, km/h. */
    private static final double DRIVER_KMH = 30;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The chat's own state, per store (a server): presence, watchers, devices, channel ages and events. */
    private static final class State {
        final Map<String, Long> lastSeen = new HashMap<>();
        final Map<String, Set<String>> watchers = new HashMap<>();
        final Map<String, Map<String, Long>> devices = new HashMap<>();
        final Map<String, Long> created = new HashMap<>();
        final List<JsonObject> events = new ArrayList<>();
        /** When tracking was first asked for a task whose suborder has no deliveryStarted. */
        final Map<String, Long> trackingSince = new HashMap<>();
    }

    private static final Map<Db, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private ServicesApi() {
    }

    static void register(Router router) {
        router.add("GET", Router.SLS, "chat/customer/authenticate", ServicesApi::chatAuthenticate);
        router.add("POST", Router.SLS, "chat/customer/file", ServicesApi::chatFile);
        router.add("POST", Router.BASE, CHAT + "connect", ServicesApi::connect);
        router.add("POST", Router.BASE, CHAT + "disconnect", ServicesApi::disconnect);
        router.add("POST", Router.BASE, CHAT + "channels", ServicesApi::queryChannels);
        router.add("POST", Router.BASE, CHANNEL + "query", ServicesApi::watchChannel);
        router.add("POST", Router.BASE, CHANNEL + "stop-watching", ServicesApi::stopWatching);
        router.add("POST", Router.BASE, CHANNEL + "message", ServicesApi::sendMessage);
        router.add("GET", Router.BASE, CHANNEL + "messages", ServicesApi::messages);
        router.add("POST", Router.BASE, CHANNEL + "read", ServicesApi::markRead);
        router.add("POST", Router.BASE, CHANNEL + "event", ServicesApi::sendEvent);
        router.add("GET", Router.BASE, CHAT + "members", ServicesApi::members);
        router.add("GET", Router.BASE, CHAT + "events", ServicesApi::events);
        router.add("GET", Router.BASE, CHAT + "devices", ServicesApi::devices);
        router.add("POST", Router.BASE, CHAT + "devices", ServicesApi::addDevice);
        router.add("DELETE", Router.BASE, CHAT + "devices", ServicesApi::deleteDevice);
        router.add("POST", Router.BASE, "services/search/1/indexes/*/queries", ServicesApi::searchQueries);
        router.add("GET", Router.BASE, "services/places/autocomplete/json", ServicesApi::autocomplete);
        router.add("GET", Router.BASE, "services/places/details/json", ServicesApi::placeDetails);
        router.add("GET", Router.BASE, "services/tracking/tasks/{taskID}", ServicesApi::trackTask);
        router.add("GET", Router.BASE, "services/tracking/directions/json", ServicesApi::directions);
    }

    // The app's chat endpoints

    /** The session customer's chat user and a token for it; only signed-in customers chat. */
    static void chatAuthenticate(Call call) throws Exception {
        Db.Session session = call.slsSession();
        if (session == null) return;
        Db.Customer customer = call.db.customer(session.customerID);
        if (customer == null || !customer.isReal) {
            call.sls(403, "Please sign in to chat with your shopper.", null);
            return;
        }
        String userID = customerUser(customer.customerID);
        orderChannels(call.db, customer.customerID);
        call.sls(200, "Success", Json.obj("userID", userID, "name", userName(call.db, userID), "token", token(userID)));
    }

    /**
     * Keeps an image (Base64 JPEG) sent to one of the customer's chats and answers its URL. The app reads HTTP 200
     * as success, 404 as a chat gone and HTTP 201 (sic) as an expired session, all in the BASE envelope.
     */
    static void chatFile(Call call) throws Exception {
        Db.Session session = call.session();
        if (session == null) {
            fileError(call, 201, "Your session has expired. Please sign in again.");
            return;
        }
        String userID = customerUser(session.customerID);
        Db.ChatChannel channel = null;
        for (Db.ChatChannel c : call.db.channels) {
            if (c.id.equals(call.str("channelID")) && c.members.contains(userID)) channel = c;
        }
        if (channel == null) {
            fileError(call, 404, "This chat is no longer available.");
            return;
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(call.str("content"));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            fileError(call, 400, "The image could not be read.");
            return;
        }
        String name = "chat-" + call.db.nextId() + "-" + call.str("filename").replaceAll("[^A-Za-z0-9._-]", "");
        call.db.uploads.put(name, bytes);
        call.baseOk(Json.obj("file", call.url(Router.SLS + "customer/image/" + name)));
    }

    /** A failed upload: the BASE envelope with the HTTP code as its status. */
    private static void fileError(Call call, int code, String message) throws Exception {
        call.json(code, Json.obj("status", String.valueOf(code), "message", message, "total_records", 0, "details", null));
    }

    // Chat service: users and tokens

    private static String customerUser(int customerID) {
        return "customer-" + customerID;
    }

    private static String shopperUser(String shopperName) {
        return "shopper-" + shopperName.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    /** The chat user's name, or null when no customer or shopper has that id. */
    private static String userName(Db db, String userID) {
        if (userID.startsWith("customer-")) {
            Db.Customer c = db.customer(Json.whole(userID.substring("customer-".length())));
            if (c == null || !userID.equals(customerUser(c.customerID))) return null;
            String name = (c.fname + " " + c.sname).trim();
            return name.isEmpty() ? c.email : name;
        }
        for (Db.Order order : db.orders) {
            for (Db.SubOrder sub : order.suborders) {
                if (hasShopper(sub) && shopperUser(sub.shopperName).equals(userID)) {
                    return sub.shopperName.trim();
                }
            }
        }
        return null;
    }

    private static boolean hasShopper(Db.SubOrder sub) {
        return sub.shopperName != null && !sub.shopperName.trim().isEmpty();
    }

    /** A JWT (HS256) naming the user, as Stream's user tokens are. */
    static String token(String userID) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(Json.obj("user_id", userID).toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + b64.encodeToString(sign(head));
    }

    /** The user a token names, or null when it is not one of ours. */
    private static String tokenUser(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) return null;
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JsonElement claims = new JsonParser().parse(payload);
            return claims.isJsonObject() ? Json.str(claims.getAsJsonObject(), "user_id") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static State state(Db db) {
        return STATES.computeIfAbsent(db, d -> new State());
    }

    /** The calling chat user (who is then online), or null after answering 401. */
    private static String chatCaller(Call call) throws Exception {
        String token = call.header("Authorization").trim();
        if (token.startsWith("Bearer ")) token = token.substring(7).trim();
        String userID = tokenUser(token);
        if (userID == null || userName(call.db, userID) == null) {
            chatError(call, 401, 5, "The chat token is not valid.");
            return null;
        }
        state(call.db).lastSeen.put(userID, System.currentTimeMillis());
        return userID;
    }

    private static void chatError(Call call, int http, int code, String message) throws Exception {
        call.json(http, Json.obj("code", code, "message", message, "StatusCode", http, "more_info", ""));
    }

    // Chat service: channels

    /** Makes the channel of each of the customer's suborders that has a shopper, if it is not there yet. */
    private static void orderChannels(Db db, int customerID) {
        for (Db.Order order : db.orders) {
            if (order.customerID != customerID) continue;
            for (Db.SubOrder sub : order.suborders) {
                if (!hasShopper(sub) || channel(db, "messaging", "order-" + sub.subOrderID) != null) continue;
                Db.ChatChannel c = new Db.ChatChannel();
                c.id = "order-" + sub.subOrderID;
                c.name = "Order " + sub.subOrderID;
                c.members.add(customerUser(customerID));
                c.members.add(shopperUser(sub.shopperName));
                db.channels.add(c);
            }
        }
    }

    private static Db.ChatChannel channel(Db db, String type, String id) {
        for (Db.ChatChannel c : db.channels) if (c.type.equals(type) && c.id.equals(id)) return c;
        return null;
    }

    private static String cid(Db.ChatChannel c) {
        return c.type + ":" + c.id;
    }

    private static long created(Db db, Db.ChatChannel c) {
        return state(db).created.computeIfAbsent(cid(c),
                k -> c.messages.isEmpty() ? System.currentTimeMillis() : c.messages.get(0).createdAt);
    }

    private static long lastActivity(Db db, Db.ChatChannel c) {
        return c.messages.isEmpty() ? created(db, c) : c.messages.get(c.messages.size() - 1).createdAt;
    }

    /** The path's channel when the caller is a member, or null after answering 404 or 403. */
    private static Db.ChatChannel memberChannel(Call call, String userID) throws Exception {
        if (userID.startsWith("customer-")) orderChannels(call.db, Json.whole(userID.substring("customer-".length())));
        Db.ChatChannel c = channel(call.db, call.params.get("type"), call.params.get("id"));
        if (c == null) chatError(call, 404, 16, "There is no channel " + call.params.get("type") + ":" + call.params.get("id"));
        else if (!c.members.contains(userID)) chatError(call, 403, 17, "You are not a member of this channel.");
        else return c;
        return null;
    }

    static void connect(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        JsonObject details = object(call.body(), "user_details");
        if (details.size() == 0) details = object(call.body(), "user");
        if (details.has("id") && !Json.str(details, "id").equals(userID)) {
            chatError(call, 401, 40, "The token was not issued to user " + Json.str(details, "id") + ".");
            return;
        }
        if (userID.startsWith("customer-")) orderChannels(call.db, Json.whole(userID.substring("customer-".length())));
        int unread = 0;
        int unreadChannels = 0;
        for (Db.ChatChannel c : call.db.channels) {
            if (!c.members.contains(userID)) continue;
            int n = unread(call.db, c, userID);
            unread += n;
            if (n > 0) unreadChannels++;
        }
        JsonObject me = userView(call.db, userID);
        me.add("devices", deviceList(call.db, userID));
        me.addProperty("unread_count", unread);
        me.addProperty("total_unread_count", unread);
        me.addProperty("unread_channels", unreadChannels);
        call.json(200, Json.obj("type", "health.check", "connection_id", UUID.randomUUID().toString(), "cid", "*",
                "created_at", iso(System.currentTimeMillis()), "me", me));
    }

    /** The user goes offline and stops watching every channel. */
    static void disconnect(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        State st = state(call.db);
        st.lastSeen.remove(userID);
        for (Db.ChatChannel c : call.db.channels) {
            Set<String> watching = st.watchers.get(cid(c));
            if (watching != null && watching.remove(userID)) event(call.db, c, "user.watching.stop", userID, null);
        }
        call.json(200, new JsonObject());
    }

    static void queryChannels(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        Db db = call.db;
        if (userID.startsWith("customer-")) orderChannels(db, Json.whole(userID.substring("customer-".length())));
        JsonObject body = call.body();
        JsonObject filter = object(body, "filter_conditions");
        List<Db.ChatChannel> found = new ArrayList<>();
        for (Db.ChatChannel c : db.channels) {
            if (c.members.contains(userID) && matches(filter, field -> channelField(c, field))) found.add(c);
        }
        String sortField = "last_message_at";
        int direction = -1;
        if (body.has("sort") && body.get("sort").isJsonArray() && body.getAsJsonArray("sort").size() > 0
                && body.getAsJsonArray("sort").get(0).isJsonObject()) {
            JsonObject sort = body.getAsJsonArray("sort").get(0).getAsJsonObject();
            if (!Json.str(sort, "field").isEmpty()) sortField = Json.str(sort, "field");
            if (Json.integer(sort, "direction") != 0) direction = Json.integer(sort, "direction");
        }
        Comparator<Db.ChatChannel> order = "created_at".equals(sortField)
                ? Comparator.comparingLong(c -> created(db, c)) : Comparator.comparingLong(c -> lastActivity(db, c));
        found.sort(direction < 0 ? order.reversed() : order);
        int limit = body.has("limit") ? Json.integer(body, "limit") : 10;
        int offset = Json.integer(body, "offset");
        int messageLimit = body.has("message_limit") ? Json.integer(body, "message_limit") : 25;
        JsonArray channels = new JsonArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            if (Json.bool(body, "watch")) watch(db, found.get(i), userID);
            channels.add(channelState(db, found.get(i), messageLimit, ""));
        }
        call.json(200, Json.obj("channels", channels));
    }

    /** Gets the channel, or makes it with the members asked for and the caller; watch=true starts watching it. */
    static void watchChannel(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        Db db = call.db;
        if (userID.startsWith("customer-")) orderChannels(db, Json.whole(userID.substring("customer-".length())));
        JsonObject data = object(call.body(), "data");
        Db.ChatChannel c = channel(db, call.params.get("type"), call.params.get("id"));
        if (c == null) {
            Db.ChatChannel made = new Db.ChatChannel();
            made.type = call.params.get("type");
            made.id = call.params.get("id");
            made.name = Json.str(data, "name");
            made.members.add(userID);
            if (data.has("members") && data.get("members").isJsonArray()) {
                for (JsonElement m : data.getAsJsonArray("members")) {
                    String member = m.isJsonObject() ? Json.str(m.getAsJsonObject(), "user_id") : m.getAsString();
                    if (userName(db, member) == null) {
                        chatError(call, 400, 4, "There is no user " + member + ".");
                        return;
                    }
                    if (!made.members.contains(member)) made.members.add(member);
                }
            }
            db.channels.add(made);
            c = made;
        } else if (!c.members.contains(userID)) {
            chatError(call, 403, 17, "You are not a member of this channel.");
            return;
        }
        if (Json.bool(call.body(), "watch")) watch(db, c, userID);
        JsonObject messages = object(call.body(), "messages");
        int limit = messages.has("limit") ? Json.integer(messages, "limit") : 25;
        call.json(200, channelState(db, c, limit, Json.str(messages, "id_lt")));
    }

    static void stopWatching(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        Db.ChatChannel c = memberChannel(call, userID);
        if (c == null) return;
        Set<String> watching = state(call.db).watchers.get(cid(c));
        if (watching != null && watching.remove(userID)) event(call.db, c, "user.watching.stop", userID, null);
        call.json(200, new JsonObject());
    }

    private static void watch(Db db, Db.ChatChannel c, String userID) {
        if (state(db).watchers.computeIfAbsent(cid(c), k -> new LinkedHashSet<>()).add(userID)) {
            event(db, c, "user.watching.start", userID, null);
        }
    }

    /** Stores a message with a text, an image attachment or both; the sender has then read the channel. */
    static void sendMessage(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        Db.ChatChannel c = memberChannel(call, userID);
        if (c == null) return;
        JsonObject sent = object(call.body(), "message");
        if (sent.has("user_id") && !Json.str(sent, "user_id").equals(userID)) {
            chatError(call, 403, 17, "You can only send messages as yourself.");
            return;
        }
        String image = null;
        if (sent.has("attachments") && sent.get("attachments").isJsonArray()) {
            for (JsonElement a : sent.getAsJsonArray("attachments")) {
                if (!a.isJsonObject()) continue;
                JsonObject attachment = a.getAsJsonObject();
                for (String key : new String[]{"image_url", "imageUrl", "asset_url", "thumb_url"}) {
                    if (image == null && !Json.str(attachment, key).isEmpty()) image = Json.str(attachment, key);
                }
            }
        }
        String text = Json.str(sent, "text");
        if (text.trim().isEmpty() && image == null) {
            chatError(call, 400, 4, "A message needs a text or an image.");
            return;
        }
        String id = Json.str(sent, "id").isEmpty() ? userID + "-" + UUID.randomUUID() : Json.str(sent, "id");
        for (Db.ChatChannel other : call.db.channels) {
            for (Db.ChatMessage m : other.messages) {
                if (m.id.equals(id)) {
                    chatError(call, 409, 4, "A message with id " + id + " already exists.");
                    return;
                }
            }
        }
        Db.ChatMessage m = new Db.ChatMessage();
        m.id = id;
        m.userID = userID;
        m.text = text;
        m.imageUrl = image;
        m.createdAt = Math.max(System.currentTimeMillis(), c.messages.isEmpty() ? 0 : lastActivity(call.db, c));
        c.messages.add(m);
        c.reads.put(userID, m.createdAt);
        event(call.db, c, "message.new", userID, m);
        call.json(200, Json.obj("message", messageView(call.db, c, m)));
    }

    static void messages(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        Db.ChatChannel c = memberChannel(call, userID);
        if (c == null) return;
        int limit = call.query.containsKey("limit") ? Json.whole(call.query.get("limit")) : 25;
        JsonArray list = new JsonArray();
        for (Db.ChatMessage m : page(c, limit, call.query.getOrDefault("id_lt", ""))) list.add(messageView(call.db, c, m));
        call.json(200, Json.obj("messages", list));
    }

    /** The caller has read the channel up to now. */
    static void markRead(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        Db.ChatChannel c = memberChannel(call, userID);
        if (c == null) return;
        c.reads.put(userID, Math.max(System.currentTimeMillis(), lastActivity(call.db, c)));
        call.json(200, Json.obj("event", event(call.db, c, "message.read", userID, null)));
    }

    /** Passes an event (typing.start, typing.stop, ...) to the channel's members. */
    static void sendEvent(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        Db.ChatChannel c = memberChannel(call, userID);
        if (c == null) return;
        String type = Json.str(object(call.body(), "event"), "type");
        if (type.isEmpty()) {
            chatError(call, 400, 4, "An event needs a type.");
            return;
        }
        call.json(200, Json.obj("event", event(call.db, c, type, userID, null)));
    }

    /** A channel's members matching the filter (on id and name), as GET /members?payload= asks. */
    static void members(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        JsonObject payload;
        try {
            JsonElement parsed = new JsonParser().parse(call.query.getOrDefault("payload", "{}"));
            payload = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            payload = new JsonObject();
        }
        call.params.put("type", Json.str(payload, "type"));
        call.params.put("id", Json.str(payload, "id"));
        Db.ChatChannel c = memberChannel(call, userID);
        if (c == null) return;
        JsonObject filter = object(payload, "filter_conditions");
        int limit = payload.has("limit") ? Json.integer(payload, "limit") : 100;
        int offset = Json.integer(payload, "offset");
        JsonArray members = new JsonArray();
        int skipped = 0;
        for (String member : c.members) {
            if (members.size() >= limit) break;
            String name = userName(call.db, member);
            if (!matches(filter, field -> field.equals("id") || field.equals("user_id") ? Collections.singletonList(member)
                    : field.equals("name") ? Collections.singletonList(name) : Collections.emptyList())) continue;
            if (skipped++ < offset) continue;
            members.add(memberView(call.db, c, member));
        }
        call.json(200, Json.obj("members", members));
    }

    /** The events of the caller's channels after a sequence number. */
    static void events(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        long after = Long.parseLong("0" + call.query.getOrDefault("after", "").replaceAll("[^0-9]", ""));
        String only = call.query.getOrDefault("cid", "");
        JsonArray list = new JsonArray();
        for (JsonObject e : state(call.db).events) {
            Db.ChatChannel c = channel(call.db, Json.str(e, "channel_type"), Json.str(e, "channel_id"));
            if (e.get("seq").getAsLong() > after && c != null && c.members.contains(userID)
                    && (only.isEmpty() || only.equals(Json.str(e, "cid")))) list.add(e);
        }
        call.json(200, Json.obj("events", list));
    }

    /** Records an event and answers it. */
    private static JsonObject event(Db db, Db.ChatChannel c, String type, String userID, Db.ChatMessage m) {
        List<JsonObject> events = state(db).events;
        JsonObject e = Json.obj("seq", events.size() + 1, "type", type, "cid", cid(c), "channel_id", c.id,
                "channel_type", c.type, "user", userView(db, userID), "created_at", iso(System.currentTimeMillis()));
        if (m != null) e.add("message", messageView(db, c, m));
        events.add(e);
        return e;
    }

    // Chat service: devices

    static void devices(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        call.json(200, Json.obj("devices", deviceList(call.db, userID)));
    }

    /** Registers a push device (an FCM token) for the user; the app sends "" when it has no token. */
    static void addDevice(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        Map<String, Long> own = state(call.db).devices.computeIfAbsent(userID, k -> new LinkedHashMap<>());
        own.putIfAbsent(call.str("id"), System.currentTimeMillis());
        call.json(200, new JsonObject());
    }

    static void deleteDevice(Call call) throws Exception {
        String userID = chatCaller(call);
        if (userID == null) return;
        Map<String, Long> own = state(call.db).devices.get(userID);
        if (own == null || own.remove(call.query.getOrDefault("id", "")) == null) {
            chatError(call, 404, 16, "There is no such device.");
            return;
        }
        call.json(200, new JsonObject());
    }

    private static JsonArray deviceList(Db db, String userID) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> d : state(db).devices.getOrDefault(userID, Collections.emptyMap()).entrySet()) {
            list.add(Json.obj("id", d.getKey(), "push_provider", "firebase", "user_id", userID,
                    "created_at", iso(d.getValue())));
        }
        return list;
    }

    // Chat service: views

    private static JsonObject userView(Db db, String userID) {
        Long seen = state(db).lastSeen.get(userID);
        boolean online = seen != null && System.currentTimeMillis() - seen < ONLINE_MS;
        JsonObject user = Json.obj("id", userID, "name", userName(db, userID), "role", "user", "online", online,
                "last_active", seen == null ? null : iso(seen));
        if (userID.startsWith("customer-")) {
            Db.Customer c = db.customer(Json.whole(userID.substring("customer-".length())));
            if (c != null && !c.imageURL.isEmpty()) user.addProperty("image", c.imageURL);
        }
        return user;
    }

    private static JsonObject messageView(Db db, Db.ChatChannel c, Db.ChatMessage m) {
        JsonArray attachments = new JsonArray();
        if (m.imageUrl != null) attachments.add(Json.obj("type", "image", "image_url", m.imageUrl, "thumb_url", m.imageUrl));
        return Json.obj("id", m.id, "cid", cid(c), "type", "regular", "text", m.text, "user", userView(db, m.userID),
                "attachments", attachments, "created_at", iso(m.createdAt), "updated_at", iso(m.createdAt),
                "latest_reactions", new JsonArray(), "own_reactions", new JsonArray(), "reaction_counts", new JsonObject(),
                "mentioned_users", new JsonArray(), "reply_count", 0);
    }

    private static JsonObject memberView(Db db, Db.ChatChannel c, String userID) {
        String since = iso(created(db, c));
        return Json.obj("user_id", userID, "user", userView(db, userID), "role", "member", "channel_role", "channel_member",
                "created_at", since, "updated_at", since);
    }

    private static int unread(Db db, Db.ChatChannel c, String userID) {
        long read = c.reads.getOrDefault(userID, created(db, c));
        int n = 0;
        for (Db.ChatMessage m : c.messages) if (!m.userID.equals(userID) && m.createdAt > read) n++;
        return n;
    }

    /** The last limit messages before the one with id idLt (before none when blank), oldest first. */
    private static List<Db.ChatMessage> page(Db.ChatChannel c, int limit, String idLt) {
        int end = c.messages.size();
        for (int i = 0; i < c.messages.size(); i++) if (c.messages.get(i).id.equals(idLt)) end = i;
        return c.messages.subList(Math.max(0, end - Math.max(0, limit)), end);
    }

    private static JsonObject channelState(Db db, Db.ChatChannel c, int messageLimit, String idLt) {
        JsonObject channel = Json.obj("id", c.id, "type", c.type, "cid", cid(c), "name", c.name,
                "created_at", iso(created(db, c)), "updated_at", iso(created(db, c)),
                "last_message_at", c.messages.isEmpty() ? null : iso(lastActivity(db, c)),
                "member_count", c.members.size(), "frozen", false);
        JsonArray messages = new JsonArray();
        for (Db.ChatMessage m : page(c, messageLimit, idLt)) messages.add(messageView(db, c, m));
        JsonArray members = new JsonArray();
        JsonArray reads = new JsonArray();
        for (String member : c.members) {
            members.add(memberView(db, c, member));
            reads.add(Json.obj("user", userView(db, member), "last_read", iso(c.reads.getOrDefault(member, created(db, c))),
                    "unread_messages", unread(db, c, member)));
        }
        JsonArray watchers = new JsonArray();
        for (String w : state(db).watchers.getOrDefault(cid(c), Collections.emptySet())) watchers.add(userView(db, w));
        return Json.obj("channel", channel, "messages", messages, "members", members, "read", reads,
                "watcher_count", watchers.size(), "watchers", watchers);
    }

    private static List<String> channelField(Db.ChatChannel c, String field) {
        switch (field) {
            case "members": return c.members;
            case "id": return Collections.singletonList(c.id);
            case "type": return Collections.singletonList(c.type);
            case "cid": return Collections.singletonList(cid(c));
            case "name": return Collections.singletonList(c.name);
            default: return Collections.emptyList();
        }
    }

    /** Whether the field values satisfy a Stream filter: $and, $or, $nor and per field $in, $nin, $eq, $ne or a value. */
    private static boolean matches(JsonObject filter, Function<String, List<String>> field) {
        for (Map.Entry<String, JsonElement> entry : filter.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (key.equals("$and") || key.equals("$or") || key.equals("$nor")) {
                boolean any = false;
                boolean all = true;
                for (JsonElement part : value.isJsonArray() ? value.getAsJsonArray() : new JsonArray()) {
                    boolean ok = part.isJsonObject() && matches(part.getAsJsonObject(), field);
                    any |= ok;
                    all &= ok;
                }
                if (key.equals("$and") ? !all : key.equals("$or") ? !any : any) return false;
                continue;
            }
            List<String> values = field.apply(key);
            if (value.isJsonArray()) value = Json.obj("$in", value);
            if (!value.isJsonObject()) {
                if (!values.contains(value.getAsString())) return false;
                continue;
            }
            for (Map.Entry<String, JsonElement> op : value.getAsJsonObject().entrySet()) {
                List<String> operands = new ArrayList<>();
                if (!op.getValue().isJsonArray()) operands.add(op.getValue().getAsString());
                else for (JsonElement e : op.getValue().getAsJsonArray()) operands.add(e.getAsString());
                boolean hit = false;
                for (String o : operands) hit |= values.contains(o);
                boolean negated = op.getKey().equals("$nin") || op.getKey().equals("$ne");
                if (hit == negated) return false;
            }
        }
        return true;
    }

    // Search service (Algolia)

    /** Answers each index query of a multiple-queries request, in order. */
    static void searchQueries(Call call) throws Exception {
        JsonArray requests = call.body().has("requests") && call.body().get("requests").isJsonArray()
                ? call.body().getAsJsonArray("requests") : new JsonArray();
        JsonArray results = new JsonArray();
        for (JsonElement r : requests) {
            JsonObject request = r.isJsonObject() ? r.getAsJsonObject() : new JsonObject();
            Map<String, String> params = new HashMap<>();
            for (String pair : Json.str(request, "params").split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 1) continue;
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            for (String key : new String[]{"query", "hitsPerPage", "page", "filters", "clickAnalytics"}) {
                if (request.has(key)) params.put(key, Json.str(request, key));
            }
            String index = Json.str(request, "indexName");
            List<JsonObject> records;
            String[] searchable;
            if (index.equals("products")) {
                records = productRecords(call);
                searchable = new String[]{"name", "description", "categories.lvl1"};
            } else if (index.equals("products_query_suggestions")) {
                records = suggestionRecords(call.db);
                searchable = new String[]{"query"};
            } else {
                call.json(404, Json.obj("message", "Index " + index + " does not exist", "status", 404));
                return;
            }
            results.add(searchIndex(index, records, searchable, params));
        }
        call.json(200, Json.obj("results", results));
    }

    private static JsonObject searchIndex(String index, List<JsonObject> records, String[] searchable,
                                          Map<String, String> params) {
        String query = params.getOrDefault("query", "");
        List<String> words = words(query);
        String filters = params.getOrDefault("filters", "");
        List<JsonObject> hits = new ArrayList<>();
        Map<JsonObject, Integer> nameMatches = new IdentityHashMap<>();
        for (JsonObject record : records) {
            if (!filterMatches(record, filters)) continue;
            Set<String> matched = new LinkedHashSet<>();
            for (String attribute : searchable) {
                for (String text : leaves(record, attribute)) matched.addAll(matchedWords(text, words));
            }
            if (matched.size() < words.size()) continue;
            nameMatches.put(record, matchedWords(Json.str(record, searchable[0]), words).size());
            hits.add(record);
        }
        hits.sort(Comparator.comparing((JsonObject h) -> -nameMatches.get(h))
                .thenComparing(h -> -Json.integer(h, "popularity")));
        int perPage = params.containsKey("hitsPerPage") ? Math.max(0, Json.whole(params.get("hitsPerPage"))) : 20;
        int page = Math.max(0, Json.whole(params.get("page")));
        JsonArray pageHits = new JsonArray();
        for (int i = page * perPage; i < hits.size() && i < (page + 1) * perPage; i++) {
            JsonObject hit = hits.get(i).deepCopy();
            JsonObject highlight = new JsonObject();
            String[] highlighted = index.equals("products") ? new String[]{"name", "description"} : searchable;
            for (String attribute : highlighted) highlight.add(attribute, highlight(Json.str(hit, attribute), words));
            hit.add("_highlightResult", highlight);
            pageHits.add(hit);
        }
        StringBuilder echo = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            echo.append(echo.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(p.getValue());
        }
        return Json.obj("hits", pageHits, "nbHits", hits.size(), "page", page,
                "nbPages", perPage == 0 ? 0 : (hits.size() + perPage - 1) / perPage, "hitsPerPage", perPage,
                "exhaustiveNbHits", true, "query", query, "params", echo.toString(), "index", index,
                "processingTimeMS", 1, "queryID", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()));
    }

    /** One record per product, priced and stocked at every store of its vendor. */
    private static List<JsonObject> productRecords(Call call) {
        Db db = call.db;
        List<JsonObject> records = new ArrayList<>();
        for (Db.Product p : db.products) {
            JsonArray pricing = new JsonArray();
            JsonArray stock = new JsonArray();
            for (Db.Shop s : db.stores) {
                if (s.vendorID != p.vendorID) continue;
                double discount = p.price < p.regularPrice ? (p.regularPrice - p.price) / p.regularPrice : 0;
                pricing.add(Json.obj("storeId", s.storeID, "originalPrice", p.regularPrice, "percentageDiscount", discount,
                        "discountStartDate", "", "discountEndDate", ""));
                stock.add(Json.obj("storeId", String.valueOf(s.storeID), "quantity", String.valueOf(p.stock)));
            }
            Set<String> lvl0 = new LinkedHashSet<>();
            Set<String> lvl1 = new LinkedHashSet<>();
            for (int id : p.categoryIDs) {
                List<String> path = new ArrayList<>();
                for (Db.Category c = db.category(id); c != null && c.parentID != 0; c = db.category(c.parentID)) {
                    path.add(0, c.name);
                }
                if (path.size() > 0) lvl0.add(path.get(0));
                if (path.size() > 1) lvl1.add(path.get(0) + " > " + path.get(1));
            }
            Db.Vendor vendor = db.vendor(p.vendorID);
            String image = Views.productImage(call, p);
            records.add(Json.obj("objectID", String.valueOf(p.productID), "ID", String.valueOf(p.productID), "name", p.name,
                    "imageURL", image, "productImg", image, "description", p.description, "stock", stock, "pricing", pricing,
                    "vendor", Json.obj("id", String.valueOf(p.vendorID), "name", vendor == null ? "" : vendor.name,
                            "image", call.url("images/vendor-" + p.vendorID + ".png")),
                    "categories", Json.obj("lvl0", new ArrayList<>(lvl0), "lvl1", new ArrayList<>(lvl1)),
                    "popularity", p.popularity));
        }
        return records;
    }

    /** The product names as query suggestions, lower case, each with the number of products it finds. */
    private static List<JsonObject> suggestionRecords(Db db) {
        Map<String, JsonObject> byQuery = new LinkedHashMap<>();
        for (Db.Product p : db.products) {
            String query = p.name.trim().toLowerCase(Locale.ROOT);
            JsonObject s = byQuery.get(query);
            if (s == null) {
                int found = 0;
                for (Db.Product other : db.products) {
                    if (matchedWords(other.name + " " + other.description, words(query)).size() == words(query).size()) found++;
                }
                s = Json.obj("objectID", query, "query", query, "popularity", 0, "nb_words", words(query).size(),
                        "products", Json.obj("exact_nb_hits", found));
                byQuery.put(query, s);
            }
            s.addProperty("popularity", s.get("popularity").getAsInt() + p.popularity);
        }
        return new ArrayList<>(byQuery.values());
    }

    /** The distinct words of a text, lower case. */
    private static List<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) words.add(m.group());
        return new ArrayList<>(words);
    }

    /** The query words that are a prefix of some word of the text. */
    private static Set<String> matchedWords(String text, List<String> queryWords) {
        Set<String> matched = new LinkedHashSet<>();
        List<String> textWords = words(text);
        for (String q : queryWords) for (String w : textWords) if (w.startsWith(q)) matched.add(q);
        return matched;
    }

    /** Algolia's highlight of an attribute: the matched prefixes in <em>, the match level and the words matched. */
    private static JsonObject highlight(String text, List<String> queryWords) {
        StringBuilder value = new StringBuilder();
        Matcher m = WORD.matcher(text);
        int at = 0;
        boolean fully = !text.trim().isEmpty();
        while (m.find()) {
            String word = m.group().toLowerCase(Locale.ROOT);
            int longest = 0;
            for (String q : queryWords) if (word.startsWith(q)) longest = Math.max(longest, q.length());
            fully &= longest == word.length();
            value.append(text, at, m.start());
            if (longest > 0) value.append("<em>").append(text, m.start(), m.start() + longest).append("</em>");
            value.append(text, m.start() + longest, m.end());
            at = m.end();
        }
        value.append(text.substring(at));
        Set<String> matched = matchedWords(text, queryWords);
        String level = matched.isEmpty() ? "none" : matched.size() == queryWords.size() ? "full" : "partial";
        return Json.obj("value", value.toString(), "matchLevel", level, "fullyHighlighted", fully && !matched.isEmpty(),
                "matchedWords", new ArrayList<>(matched));
    }

    /** Whether the record passes Algolia filters: terms attr:value joined by AND and OR (OR binding first), NOT negating. */
    private static boolean filterMatches(JsonObject record, String filters) {
        for (String conjunct : splitOutsideQuotes(filters, " AND ")) {
            String group = conjunct.trim();
            if (group.isEmpty()) continue;
            if (group.startsWith("(") && group.endsWith(")")) group = group.substring(1, group.length() - 1);
            boolean any = false;
            for (String term : splitOutsideQuotes(group, " OR ")) {
                String t = term.trim().replaceAll("^\\(|\\)$", "");
                boolean not = t.startsWith("NOT ");
                if (not) t = t.substring(4).trim();
                int colon = t.indexOf(':');
                if (colon < 0) continue;
                String wanted = t.substring(colon + 1).trim().replaceAll("^\"|\"$", "");
                boolean has = false;
                for (String v : leaves(record, t.substring(0, colon).trim())) has |= v.equalsIgnoreCase(wanted);
                any |= has != not;
            }
            if (!any) return false;
        }
        return true;
    }

    private static List<String> splitOutsideQuotes(String text, String separator) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '"') quoted = !quoted;
            else if (!quoted && text.startsWith(separator, i)) {
                parts.add(text.substring(start, i));
                start = i + separator.length();
                i = start - 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** The texts at an attribute path (a.b), through arrays. */
    private static List<String> leaves(JsonElement element, String path) {
        List<String> out = new ArrayList<>();
        if (element == null || element.isJsonNull()) return out;
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) out.addAll(leaves(e, path));
        } else if (path.isEmpty()) {
            if (element.isJsonPrimitive()) out.add(element.getAsString());
        } else if (element.isJsonObject()) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            out.addAll(leaves(element.getAsJsonObject().get(head), dot < 0 ? "" : path.substring(dot + 1)));
        }
        return out;
    }

    // Places service (Google Places)

    /** Up to 5 known places whose description has a word starting with each input word, those inside the bias first. */
    static void autocomplete(Call call) throws Exception {
        String input = call.query.getOrDefault("input", "");
        List<String> inputWords = words(input);
        if (inputWords.isEmpty()) {
            call.json(200, Json.obj("status", "INVALID_REQUEST", "predictions", new JsonArray(),
                    "error_message", "The input is missing."));
            return;
        }
        Set<String> countries = new LinkedHashSet<>();
        for (String component : call.query.getOrDefault("components", "").split("\\|")) {
            if (component.startsWith("country:")) countries.add(component.substring(8).trim().toUpperCase(Locale.ROOT));
        }
        String types = call.query.getOrDefault("types", "");
        double[] bias = rectangle(call.query.getOrDefault("locationbias", ""));
        List<Db.Place> found = new ArrayList<>();
        for (Db.Place p : call.db.places) {
            if (!countries.isEmpty() && !countries.contains(countryCode(p.country))) continue;
            boolean typed = types.isEmpty() || types.equals("address") || types.equals("geocode") || placeTypes(p).contains(types);
            if (!typed) continue;
            if (matchedWords(description(p), inputWords).size() == inputWords.size()) found.add(p);
        }
        if (bias != null) {
            found.sort(Comparator.comparing(p -> p.lat < bias[0] || p.lat > bias[2] || p.lng < bias[1] || p.lng > bias[3]));
        }
        JsonArray predictions = new JsonArray();
        for (Db.Place p : found.subList(0, Math.min(5, found.size()))) {
            String description = description(p);
            JsonArray terms = new JsonArray();
            int offset = 0;
            for (String term : description.split(", ")) {
                terms.add(Json.obj("offset", offset, "value", term));
                offset += term.length() + 2;
            }
            predictions.add(Json.obj("place_id", p.placeID, "reference", p.placeID, "description", description,
                    "structured_formatting", Json.obj("main_text", p.name, "secondary_text", join(p.suburb, p.city, p.country),
                            "main_text_matched_substrings", substrings(p.name, inputWords)),
                    "matched_substrings", substrings(description, inputWords), "terms", terms, "types", placeTypes(p)));
        }
        call.json(200, Json.obj("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK", "predictions", predictions));
    }

    static void placeDetails(Call call) throws Exception {
        String id = call.query.getOrDefault("place_id", call.query.getOrDefault("placeid", ""));
        if (id.isEmpty()) {
            call.json(200, Json.obj("status", "INVALID_REQUEST", "html_attributions", new JsonArray(),
                    "error_message", "The place_id is missing."));
            return;
        }
        Db.Place p = null;
        for (Db.Place place : call.db.places) if (place.placeID.equals(id)) p = place;
        if (p == null) {
            call.json(200, Json.obj("status", "NOT_FOUND", "html_attributions", new JsonArray()));
            return;
        }
        JsonArray components = new JsonArray();
        String[][] parts = {{p.streetNumber, "street_number"}, {p.route, "route"},
                {p.suburb, "sublocality_level_1", "sublocality", "political"}, {p.city, "locality", "political"},
                {p.province, "administrative_area_level_1", "political"}, {p.country, "country", "political"},
                {p.postcode, "postal_code"}};
        for (String[] part : parts) {
            if (part[0] == null || part[0].isEmpty()) continue;
            List<String> kinds = new ArrayList<>();
            for (int i = 1; i < part.length; i++) kinds.add(part[i]);
            String shortName = part[1].equals("country") ? countryCode(part[0]) : part[0];
            components.add(Json.obj("long_name", part[0], "short_name", shortName, "types", kinds));
        }
        JsonObject location = Json.obj("lat", p.lat, "lng", p.lng);
        JsonObject viewport = Json.obj("northeast", Json.obj("lat", p.lat + 0.0013, "lng", p.lng + 0.0013),
                "southwest", Json.obj("lat", p.lat - 0.0013, "lng", p.lng - 0.0013));
        call.json(200, Json.obj("status", "OK", "html_attributions", new JsonArray(), "result", Json.obj("place_id", p.placeID,
                "name", p.name, "formatted_address", join(p.name, p.suburb, p.city, p.postcode, p.country),
                "geometry", Json.obj("location", location, "viewport", viewport), "address_components", components,
                "types", placeTypes(p))));
    }

    private static String description(Db.Place p) {
        return join(p.name, p.suburb, p.city, p.country);
    }

    private static List<String> placeTypes(Db.Place p) {
        return Collections.singletonList(p.streetNumber == null || p.streetNumber.isEmpty() ? "route" : "street_address");
    }

    private static String join(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) if (part != null && !part.isEmpty()) out.append(out.length() == 0 ? "" : ", ").append(part);
        return out.toString();
    }

    /** The ISO code of a country named in English (South Africa: ZA). */
    private static String countryCode(String name) {
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name.trim())) return code;
        }
        return name.trim().toUpperCase(Locale.ROOT);
    }

    /** Where each input word matches the start of a word of the text, as {offset, length}. */
    private static JsonArray substrings(String text, List<String> inputWords) {
        JsonArray out = new JsonArray();
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            int longest = 0;
            String word = m.group().toLowerCase(Locale.ROOT);
            for (String q : inputWords) if (word.startsWith(q)) longest = Math.max(longest, q.length());
            if (longest > 0) out.add(Json.obj("offset", m.start(), "length", longest));
        }
        return out;
    }

    /** "rectangle:swlat,swlng|nelat,nelng" as {minLat, minLng, maxLat, maxLng}, or null. */
    private static double[] rectangle(String bias) {
        if (!bias.startsWith("rectangle:")) return null;
        String[] corners = bias.substring(10).split("\\|");
        if (corners.length != 2) return null;
        double[] sw = point(corners[0]);
        double[] ne = point(corners[1]);
        if (sw == null || ne == null) return null;
        return new double[]{Math.min(sw[0], ne[0]), Math.min(sw[1], ne[1]), Math.max(sw[0], ne[0]), Math.max(sw[1], ne[1])};
    }

    /** "lat,lng" as {lat, lng}, or null. */
    private static double[] point(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Tracking service (Tookan, Google Directions)

    /** The delivery job of a suborder: where its driver is on the route from the mall to the address, and its state. */
    static void trackTask(Call call) throws Exception {
        String taskID = call.params.get("taskID");
        Db.Order order = null;
        Db.SubOrder sub = null;
        for (Db.Order o : call.db.orders) {
            for (Db.SubOrder s : o.suborders) {
                if (taskID.equals(s.deliveryTaskID)) {
                    order = o;
                    sub = s;
                }
            }
        }
        Db.Address address = null;
        if (order != null) for (Db.Address a : call.db.addresses) if (a.addressID == order.addressID) address = a;
        Db.Mall mall = sub == null ? null : call.db.mall(sub.mallID);
        if (address == null || mall == null) {
            call.json(404, Json.obj("status", 404, "message", "There is no delivery job " + taskID + ".", "data", null));
            return;
        }
        List<double[]> route = route(new double[]{mall.lat, mall.lng}, new double[]{address.lat, address.lng});
        double length = length(route);
        Long started = parseTime(sub.deliveryStarted);
        double done;
        int status;
        String statusText;
        if (order.cancelReason != null) {
            done = 0;
            status = 9;
            statusText = "Cancelled";
        } else if (sub.statusID == 9 || sub.statusID == 11) {
            done = length;
            status = 2;
            statusText = "Successful";
        } else if (sub.statusID == 6) {
            if (started == null) {
                started = state(call.db).trackingSince.computeIfAbsent(taskID, k -> System.currentTimeMillis());
            }
            done = Math.min(length, Math.max(0, System.currentTimeMillis() - started) / 3_600_000.0 * DRIVER_KMH);
            status = done >= length ? 4 : 1;
            statusText = done >= length ? "Arrived" : "Started";
        } else {
            done = 0;
            status = sub.driverName == null || sub.driverName.isEmpty() ? 6 : 0;
            statusText = status == 6 ? "Unassigned" : "Assigned";
        }
        double[] at = along(route, done);
        JsonArray points = new JsonArray();
        for (double[] p : route) points.add(Json.obj("latitude", p[0], "longitude", p[1]));
        double left = length - done;
        call.json(200, Json.obj("status", 200, "message", "Successful", "data", Json.obj("job_id", taskID,
                "order_id", sub.subOrderID, "job_status", status, "job_status_text", statusText,
                "job_address", join(address.address1, address.suburb, address.city),
                "job_latitude", address.lat, "job_longitude", address.lng,
                "job_pickup_name", mall.name, "job_pickup_latitude", mall.lat, "job_pickup_longitude", mall.lng,
                "fleet_name", sub.driverName == null ? "" : sub.driverName,
                "fleet_phone", sub.driverPhone == null ? "" : sub.driverPhone, "license", "",
                "fleet_latitude", at[0], "fleet_longitude", at[1], "started_at", started == null ? null : iso(started),
                "eta_minutes", (int) Math.ceil(left / DRIVER_KMH * 60), "distance_remaining_m", (int) Math.round(left * 1000),
                "route", points)));
    }

    /** A driving route from the origin through the waypoints to the destination, one leg between each two stops. */
    static void directions(Call call) throws Exception {
        List<double[]> stops = new ArrayList<>();
        stops.add(point(call.query.getOrDefault("origin", "")));
        for (String w : call.query.getOrDefault("waypoints", "").split("\\|")) {
            if (!w.isEmpty() && !w.startsWith("optimize:")) stops.add(point(w));
        }
        stops.add(point(call.query.getOrDefault("destination", "")));
        if (stops.contains(null)) {
            call.json(200, Json.obj("status", "INVALID_REQUEST", "routes", new JsonArray(),
                    "error_message", "origin and destination must be lat,lng."));
            return;
        }
        JsonArray legs = new JsonArray();
        List<double[]> all = new ArrayList<>();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i + 1 < stops.size(); i++) {
            if (i + 2 < stops.size()) order.add(i);
            List<double[]> leg = route(stops.get(i), stops.get(i + 1));
            JsonArray steps = new JsonArray();
            for (int j = 0; j + 1 < leg.size(); j++) {
                double km = km(leg.get(j), leg.get(j + 1));
                steps.add(Json.obj("start_location", latLng(leg.get(j)), "end_location", latLng(leg.get(j + 1)),
                        "distance", distance(km), "duration", duration(km), "travel_mode", "DRIVING",
                        "polyline", Json.obj("points", encode(leg.subList(j, j + 2)))));
            }
            legs.add(Json.obj("distance", distance(length(leg)), "duration", duration(length(leg)),
                    "start_location", latLng(leg.get(0)), "end_location", latLng(leg.get(leg.size() - 1)), "steps", steps));
            all.addAll(all.isEmpty() ? leg : leg.subList(1, leg.size()));
        }
        double[] sw = {90, 180};
        double[] ne = {-90, -180};
        for (double[] p : all) {
            sw = new double[]{Math.min(sw[0], p[0]), Math.min(sw[1], p[1])};
            ne = new double[]{Math.max(ne[0], p[0]), Math.max(ne[1], p[1])};
        }
        JsonObject route = Json.obj("summary", "", "legs", legs, "overview_polyline", Json.obj("points", encode(all)),
                "bounds", Json.obj("southwest", latLng(sw), "northeast", latLng(ne)),
                "waypoint_order", order, "warnings", new JsonArray(), "copyrights", "");
        JsonArray routes = new JsonArray();
        routes.add(route);
        call.json(200, Json.obj("status", "OK", "geocoded_waypoints", new JsonArray(), "routes", routes));
    }

    /** The roads from a to b: along a's latitude to b's longitude, then along it to b. */
    private static List<double[]> route(double[] a, double[] b) {
        List<double[]> points = new ArrayList<>();
        points.add(a);
        if (a[1] != b[1] && a[0] != b[0]) points.add(new double[]{a[0], b[1]});
        if (a[0] != b[0] || a[1] != b[1]) points.add(b);
        return points;
    }

    private static double length(List<double[]> route) {
        double km = 0;
        for (int i = 0; i + 1 < route.size(); i++) km += km(route.get(i), route.get(i + 1));
        return km;
    }

    /** The point km along the route. */
    private static double[] along(List<double[]> route, double km) {
        for (int i = 0; i + 1 < route.size(); i++) {
            double[] a = route.get(i);
            double[] b = route.get(i + 1);
            double leg = km(a, b);
            if (km <= leg && leg > 0) return new double[]{a[0] + (b[0] - a[0]) * km / leg, a[1] + (b[1] - a[1]) * km / leg};
            km -= leg;
        }
        return route.get(route.size() - 1);
    }

    private static double km(double[] a, double[] b) {
        return Db.km(a[0], a[1], b[0], b[1]);
    }

    private static JsonObject latLng(double[] p) {
        return Json.obj("lat", p[0], "lng", p[1]);
    }

    private static JsonObject distance(double km) {
        String text = km < 1 ? Math.round(km * 1000) + " m" : String.format(Locale.ROOT, "%.1f km", km);
        return Json.obj("value", (int) Math.round(km * 1000), "text", text);
    }

    private static JsonObject duration(double km) {
        int seconds = (int) Math.round(km / DRIVER_KMH * 3600);
        int minutes = Math.max(1, (seconds + 59) / 60);
        return Json.obj("value", seconds, "text", minutes + (minutes == 1 ? " min" : " mins"));
    }

    /** Google's encoded polyline of the points. */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    // Helpers

    private static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    /** A "yyyy-MM-dd HH:mm:ss" local time as epoch milliseconds, or null. */
    private static Long parseTime(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (java.time.format.DateTimeParseException e) {
            return null;
        }
    }

    /** A member that is an object, or an empty object. */
    private static JsonObject object(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }
}
