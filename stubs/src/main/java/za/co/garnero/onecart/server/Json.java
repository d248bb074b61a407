package za.co.garnero.onecart.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/** Building and reading JSON trees. */
final class Json {

    static final Gson GSON = new Gson();

    private Json() {
    }

    /** An object from name, value pairs; values are turned into JSON as Gson does, nulls kept. */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], tree(pairs[i + 1]));
        }
        return object;
    }

    static JsonElement tree(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        return GSON.toJsonTree(value);
    }

    static JsonArray array(Iterable<?> values) {
        JsonArray array = new JsonArray();
        for (Object value : values) array.add(tree(value));
        return array;
    }

    /** A member as text ("" when absent or null); numbers and booleans as their text. */
    static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** A member as a whole number (0 when absent, null or not a number, as "null" from the app). */
    static int integer(JsonObject object, String name) {
        return whole(str(object, name));
    }

    /** Text as a whole number; 0 when null or not a number. */
    static int whole(String text) {
        try {
            return text == null ? 0 : (int) Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double number(JsonObject object, String name) {
        try {
            return Double.parseDouble(str(object, name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(JsonObject object, String name) {
        String value = str(object, name);
        return value.equals("true") || value.equals("1");
    }

    /** A money amount rounded to cents. */
    static double money(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
