package crypto;

import java.net.InetAddress;
import java.net.ProxySelector;

/**
 * The system's proxy rules for SecureProxyClient. On Java the system's proxies are known only per
 * destination, through java.net.ProxySelector (which SecureProxyClient asks itself), so there is
 * no proxy list text to read beside it; hosts on this machine or its local network go direct.
 */
public final class ConnectionSettings2 {

    // Whether the system's proxy settings apply: they are followed and a selector is installed.
    public static boolean readFlag(boolean follow) {
        return follow && ProxySelector.getDefault() != null;
    }

    // The system's proxy list as name=host:port entries separated by semicolons.
    public static String fetchSetting(boolean follow) {
        return "";
    }

    // Whether the system's rules send the host direct: loopback, link-local and site-local
    // addresses.
    public static boolean matchesRule(String host, int port, Object unused) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    // Whether the host (and port, where an entry names one after a colon) matches an entry of the
    // semicolon-separated list; '*' in an entry matches any run of characters, case is ignored.
    public static boolean matchesPattern(String patterns, String host, int port, Object unused) {
        if (Base64Utils.isEmpty(patterns) || Base64Utils.isEmpty(host))
            return false;
        String[] entries = Base64Utils.splitTokensTrimmed(patterns, ";", true);
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];
            int colon = entry.lastIndexOf(':');
            if (colon > 0 && entry.indexOf(':') == colon) {
                try {
                    if (Integer.parseInt(entry.substring(colon + 1).trim()) != port)
                        continue;
                    entry = entry.substring(0, colon);
                } catch (NumberFormatException e) {
                }
            }
            if (wildcardMatch(entry.toLowerCase(), host.toLowerCase(), 0, 0))
                return true;
        }
        return false;
    }

    public static boolean wildcardMatch(String pattern, String text, int p, int t) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '*') {
                for (int k = t; k <= text.length(); k++)
                    if (wildcardMatch(pattern, text, p + 1, k))
                        return true;
                return false;
            }
            if (t >= text.length() || text.charAt(t) != c)
                return false;
            p++;
            t++;
        }
        return t == text.length();
    }
}
