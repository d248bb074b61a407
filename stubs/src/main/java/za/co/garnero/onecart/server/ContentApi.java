package za.co.garnero.onecart.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The content store's query endpoint: GET production?query=<GROQ>. It evaluates the part of the query
 * language the app sends: a filter `*[a == 'x' && b->c == 'y' && d <= 'date' && e == true]` over the
 * stored documents, then `| order(field)`. Documents are stored in the shape the app's projections
 * ask for; their "images/..." paths become URLs on this server.
 */
final class ContentApi {

    private static final Pattern CONDITION = Pattern.compile("\\s*([\\w>-]+)\\s*(==|!=|<=|>=|<|>)\\s*(.+?)\\s*");
    private static final Pattern ORDER = Pattern.compile("\\|\\s*order\\((\\w+)\\)");

    private ContentApi() {
    }

    static void register(Router router) {
        router.add("GET", Router.SANITY, "production", ContentApi::query);
    }

    static void query(Call c) throws Exception {
        long start = System.currentTimeMillis();
        String query = c.query.getOrDefault("query", "");
        List<JsonObject> found = new ArrayList<>();
        int open = query.indexOf("*[");
        int close = query.indexOf(']', open + 2);
        if (open >= 0 && close > open) {
            String[] conditions = query.substring(open + 2, close).split("&&");
            for (JsonElement document : c.db.content.getAsJsonArray("documents")) {
                if (matches(document.getAsJsonObject(), conditions)) found.add(document.getAsJsonObject());
            }
            Matcher order = ORDER.matcher(query.substring(close));
            if (order.find()) {
                String field = order.group(1);
                found.sort(Comparator.comparingDouble(d -> d.has(field) ? d.get(field).getAsDouble() : 0));
            }
        }
        JsonArray result = new JsonArray();
        for (JsonObject document : found) result.add(withUrls(c, document));
        c.json(200, Json.obj("ms", (int) (System.currentTimeMillis() - start), "query", query, "result", result));
    }

    private static boolean matches(JsonObject document, String[] conditions) {
        for (String condition : conditions) {
            Matcher m = CONDITION.matcher(condition);
            if (!m.matches()) return false;
            JsonElement value = document;
            for (String step : m.group(1).split("->")) {
                value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(step) : null;
            }
            String actual = value == null || value.isJsonNull() ? null : value.getAsString();
            String wanted = m.group(3).replaceAll("^['\"]|['\"]$", "");
            if (actual == null) return false;
            int order = actual.compareTo(wanted);
            switch (m.group(2)) {
                case "==": if (order != 0) return false; break;
                case "!=": if (order == 0) return false; break;
                case "<=": if (order > 0) return false; break;
                case ">=": if (order < 0) return false; break;
                case "<": if (order >= 0) return false; break;
                default: if (order <= 0) return false;
            }
        }
        return true;
    }

    /** A copy in which every "images/..." text is a URL on this server. */
    private static JsonElement withUrls(Call c, JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (java.util.Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                copy.add(e.getKey(), withUrls(c, e.getValue()));
            }
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) copy.add(withUrls(c, e));
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("images/")) {
            return new JsonPrimitive(c.url(element.getAsString()));
        }
        return element;
    }
}
