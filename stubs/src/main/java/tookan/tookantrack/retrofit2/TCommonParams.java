// Stand-in for Tookan's tracking SDK (tookan.tookantrack): the query parameters of its REST calls.
package tookan.tookantrack.retrofit2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TCommonParams {
    private final Map<String, String> map;

    private TCommonParams(Map<String, String> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    /** The parameters, in the order they were added, each value as text. */
    public Map<String, String> getMap() {
        return map;
    }

    public static final class Builder {
        private final Map<String, String> map = new LinkedHashMap<>();

        /** Adds (or replaces) a parameter; the value is sent as its String.valueOf text. */
        public Builder add(String key, Object value) {
            map.put(key, String.valueOf(value));
            return this;
        }

        public TCommonParams build() {
            return new TCommonParams(map);
        }
    }
}
