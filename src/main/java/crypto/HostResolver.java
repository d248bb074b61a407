/*
 * Picks server host names for a card type, each wrapped in a ConfigHolder: resolve returns one
 * host and resolveAll returns a list. Both first consult maps taken from a LicenseConfig. Both
 * then fall back to built-in defaults looked up by the upper-cased card type. When neither gives a
 * value they throw SDKRuntimeException.
 */
package crypto;

import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HostResolver {

    public static final Map<String, String> DEFAULT_HOSTS;
    public static final Map<String, List<String>> DEFAULT_HOST_LISTS;

    static {
        // Built-in single-host fallbacks, one per card-type key, wrapped unmodifiable so no caller
        // can alter the shared defaults.
        Map<String, String> h = new HashMap<String, String>();
        h.put(Constants.HEADER_TEXT, Constants.BODY_TEXT);
        h.put(Messages2.shortMessage, Messages2.longMessage);
        h.put(StringConstants2.SHORT_VALUE, StringConstants2.JOINED_VALUE);
        h.put(ConstantStrings.shortText, ConstantStrings.concatenatedText);
        h.put(DefaultStrings.BASE_NAME, DefaultStrings.FULL_NAME);
        h.put(Messages.label, Messages.banner);
        DEFAULT_HOSTS = Collections.unmodifiableMap(h);

        // List fallbacks use the same keys; one key maps to three entries, every other key to a
        // single entry.
        Map<String, List<String>> hl = new HashMap<String, List<String>>();
        hl.put(Constants.HEADER_TEXT, Arrays.asList(Constants.FOOTER_TEXT, Constants.TRAILER_TEXT, Constants.PADDING_TEXT));
        hl.put(Messages2.shortMessage, Collections.singletonList(Messages2.suffixMessage));
        hl.put(StringConstants2.SHORT_VALUE, Collections.singletonList(StringConstants2.LONG_VALUE));
        hl.put(ConstantStrings.shortText, Collections.singletonList(ConstantStrings.longText));
        hl.put(DefaultStrings.BASE_NAME, Collections.singletonList(DefaultStrings.SUFFIX));
        hl.put(Messages.label, Collections.singletonList(Messages.footer));
        DEFAULT_HOST_LISTS = Collections.unmodifiableMap(hl);
    }

    public final Map<String, String> primaryHosts;
    public final Map<String, String> backupHosts;

    public HostResolver(LicenseConfig cfg) {
        // The fields refer to the config's own map objects rather than copies, so later changes to
        // those maps show through here.
        this.primaryHosts = cfg.primaryHosts;
        this.backupHosts = cfg.directoryCas;
    }

    /**
     * Configured values are looked up with the card type exactly as given; only the fallback
     * upper-cases it.
     */
    public List<ConfigHolder> resolveAll(String cardType) throws WrappedError {
        List<String> suffixes = null;
        if (backupHosts != null) {
            String raw = backupHosts.get(cardType);
            if (raw != null && raw.length() > 0) {
                String delim = ChallengeUtil.joinIntsAsString(26, 26, 12);
                suffixes = new ArrayList<String>();
                // String.split treats delim as a regular expression and drops trailing empty
                // strings, so A<d>B<d> yields [A, B].
                String[] parts = raw.split(delim);
                // No delimiter present means the configured value is malformed
                if (parts.length == 1 && parts[0].equals(raw)) {
                    throw new SDKRuntimeException(
                            ChallengeUtil.joinIntsAsString(52, 14, 81));
                }
                // Each non-blank trimmed part gets the delimiter appended back, turning the
                // example above into [A<d>, B<d>]. A value such as A<d> passes the check above
                // because its single part A differs from the raw text.
                for (String part : parts) {
                    String trimmed = part.trim();
                    if (trimmed.length() > 0) {
                        suffixes.add(trimmed + delim);
                    }
                }
            }
        }
        // If every part was blank after trimming, the list is empty and the defaults are used,
        // just as for a missing entry.
        if (suffixes == null || suffixes.size() == 0) {
            if (cardType == null || cardType.length() == 0) {
                suffixes = null;
            } else {
                suffixes = DEFAULT_HOST_LISTS.get(cardType.toUpperCase());
            }
        }
        // Reached with no list when the card type is null or empty or has no default entry.
        if (suffixes == null || suffixes.size() == 0) {
            throw new SDKRuntimeException(
                    ChallengeUtil.joinIntsAsString(66, 26, 42));
        }
        List<ConfigHolder> result = new ArrayList<ConfigHolder>();
        for (String suffix : suffixes) {
            result.add(new ConfigHolder(99, suffix, "", "*"));
        }
        return result;
    }

    /**
     * Same lookup order as resolveAll but for one host: configured value first, then the
     * upper-cased default. An empty configured string counts as absent.
     */
    public ConfigHolder resolve(String cardType) throws WrappedError {
        String hostname = null;
        if (primaryHosts != null) {
            hostname = primaryHosts.get(cardType);
        }
        if (hostname == null || hostname.length() == 0) {
            if (cardType == null || cardType.length() == 0) {
                hostname = null;
            } else {
                hostname = DEFAULT_HOSTS.get(cardType.toUpperCase());
            }
        }
        if (hostname == null || hostname.length() == 0) {
            throw new SDKRuntimeException(
                    ChallengeUtil.joinIntsAsString(0, 26, 42));
        }
        return new ConfigHolder(99, hostname, "", "*");
    }
}
