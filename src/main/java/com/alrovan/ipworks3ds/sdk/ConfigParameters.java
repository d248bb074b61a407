package com.alrovan.ipworks3ds.sdk;

import android.text.TextUtils;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static crypto.StringDecoder.decodeWithEmptyPrefix;

public class ConfigParameters
{
    /**
     * Builder for the ConfigParameters class.
     */
    public static final class Builder
    {
        public static final String GROUP_DIRECTORY_SERVER_KEY = decodeWithEmptyPrefix(60, 6, 7);
        public static final String GROUP_DIRECTORY_SERVER_CA = decodeWithEmptyPrefix(66, 5, 37);
        public static final String GROUP_TRUSTED_APP_STORES = decodeWithEmptyPrefix(71, 16, 64);
        public static final String GROUP_DEVICE_PARAMETER_BLACK_LIST = decodeWithEmptyPrefix(87, 24, 76);
        public static final String GROUP_MALICIOUS_APPS = decodeWithEmptyPrefix(111, 13, 60);
        public static final String GROUP_CLIENT_CONFIG = decodeWithEmptyPrefix(124, 12, 100);
        public static final String APP_SIGNATURE = decodeWithEmptyPrefix(136, 12, 117);
        public static final String APP_SHA256_HASH_VALUE = decodeWithEmptyPrefix(148, 18, 28);
        public static final String RUNTIME_LICENSE = decodeWithEmptyPrefix(166, 14, 81);
        public final List<DirectoryServerInfo> directoryServers;
        public List<String> clientConfig;

        public List<String> deviceParameterBlacklist;
        public List<String> trustedAppStores;
        public List<String> maliciousApps;
        public String appSignatureValue;
        public String runtimeLicense;
        public String appSha256HashValue;

        /**
         * The server list is held by reference, so later changes to it show up in build().
         */
        public Builder(List<DirectoryServerInfo> directoryServerInfoList, String runtimeLicense)
        {
            this.directoryServers = directoryServerInfoList;
            this.runtimeLicense = runtimeLicense;
        }

        /**
         * A null name is skipped here instead of reaching addParam, which would throw.
         */
        public static void addEntry(ConfigParameters params, String group, String name, String value)
        {
            if (name != null)
            {
                params.addParam(group, name, value);
            }
        }

        /**
         * A null list adds nothing; each name is stored with a null value, so only its presence
         * carries meaning.
         */
        public static void addGroup(ConfigParameters params, String group, List<String> names)
        {
            if (names != null)
            {
                for (String name : names)
                {
                    addEntry(params, group, name, null);
                }
            }
        }

        /**
         * Sets the client configuration entries.
         * @param clientConfig The list of client configuration entries.
         * @return The builder.
         */
        public Builder clientConfig(List<String> clientConfig)
        {
            this.clientConfig = clientConfig;
            return this;
        }

        /**
         * Device parameter blacklist.
         * @param deviceParameterBlacklist The device parameters blacklist.
         * @return The builder.
         */
        public Builder deviceParameterBlacklist(List<String> deviceParameterBlacklist)
        {
            this.deviceParameterBlacklist = deviceParameterBlacklist;
            return this;
        }

        /**
         * List of malicious apps.
         * @param maliciousApps The list of malicious apps.
         * @return The builder.
         */
        public Builder maliciousApps(List<String> maliciousApps)
        {
            this.maliciousApps = maliciousApps;
            return this;
        }

        /**
         * Trusted app stores.
         * @param trustedAppStores The trusted app stores.
         * @return the builder.
         */
        public Builder trustedAppStores(List<String> trustedAppStores)
        {
            this.trustedAppStores = trustedAppStores;
            return this;
        }

        public Builder appSignature(String appSignatureValue)
        {
            this.appSignatureValue = appSignatureValue;
            return this;
        }

        /**
         * Creates a new ConfigParameters object.
         * @return ConfigParameters object with the configured values.
         * @throws InvalidInputException If no directory servers are given.
         */
        public ConfigParameters build()
        {
            // A null or empty server list is rejected, so a built object always holds at least one
            // directory server entry.
            if (directoryServers == null || directoryServers.size() == 0)
            {
                throw new InvalidInputException(decodeWithEmptyPrefix(180, 41, 74));
            }

            ConfigParameters params = new ConfigParameters();

            for (DirectoryServerInfo info : directoryServers)
            {
                addEntry(params, GROUP_DIRECTORY_SERVER_KEY, info.getRID(), info.getPublicKey());
                addEntry(params, GROUP_DIRECTORY_SERVER_CA, info.getRID(), info.getCA());
            }

            addGroup(params, GROUP_DEVICE_PARAMETER_BLACK_LIST, deviceParameterBlacklist);
            addGroup(params, GROUP_TRUSTED_APP_STORES, trustedAppStores);
            addGroup(params, GROUP_MALICIOUS_APPS, maliciousApps);
            // App signature, hash and license are stored with no group, so getParamValue falls
            // back to them when a group lookup finds no candidate.
            addEntry(params, null, APP_SIGNATURE, appSignatureValue);
            addEntry(params, null, APP_SHA256_HASH_VALUE, appSha256HashValue);
            addGroup(params, GROUP_CLIENT_CONFIG, clientConfig);
            addEntry(params, null, RUNTIME_LICENSE, runtimeLicense);

            return params;
        }
    }

    /**
     * Container for directory server information.
     */
    public static final class DirectoryServerInfo
    {
        public final String rid;
        public final String publicKey;
        public final String ca;

        /**
         * Creates a new directory server info object.
         * @param rid The RID.
         * @param publicKey The public key.
         * @param ca The CA certificate.
         */
        public DirectoryServerInfo(String rid, String publicKey, String ca)
        {
            this.rid = rid;
            this.publicKey = publicKey;
            this.ca = ca;
        }

        /**
         * Creates a new directory server info object (CA is the given strings joined by newlines).
         * @param rid The RID.
         * @param publicKey The public key.
         * @param ca The CA certificate lines.
         */
        public DirectoryServerInfo(String rid, String publicKey, String[] ca) {
            this.rid = rid;
            this.publicKey = publicKey;
            // Lines are joined with "\n" and no trailing newline; for example {"a","b"} becomes
            // "a\nb".
            this.ca = TextUtils.join("\n", ca);
        }

        /**
         * Gets the CA certificate.
         * @return The CA certificate.
         */
        public String getCA()
        {
            return ca;
        }

        /**
         * Gets the public key.
         * @return The public key.
         */
        public String getPublicKey()
        {
            return publicKey;
        }

        /**
         * Gets the directory server RID.
         * @return The RID.
         */
        public String getRID()
        {
            return rid;
        }
    }

    public static class ParamEntry implements Comparable<ParamEntry>
    {
        public final String group;
        public final String name;
        public final String value;

        public ParamEntry(String group, String name, String value)
        {
            this.group = group;
            this.name = name;
            this.value = value;
        }

        @Override
        public int compareTo(ParamEntry other)
        {
            int result;
            // A null group sorts before every named group, so ungrouped parameters come first in
            // the set.
            if (group == null)
            {
                if (other.group == null)
                {
                    result = 0;
                }
                else
                {
                    result = -1;
                }
            }
            else if (other.group == null)
            {
                result = 1;
            }
            else
            {
                result = group.compareTo(other.group);
            }
            if (result == 0)
            {
                // Entries with equal groups are ordered by name ignoring case, so "Key" and "key"
                // in one group count as the same entry.
                result = name.compareToIgnoreCase(other.name);
            }
            return result;
        }

        public boolean matchesGroup(String group)
        {
            // Group matching is case-sensitive, unlike name matching; a null group matches only
            // ungrouped entries.
            return (this.group == null) && (group == null) || (group != null) && (group.equals(this.group));
        }
    }

    /**
     * Ordered by group, then name ignoring case; this order drives the ceiling lookups below.
     */
    public final TreeSet<ParamEntry> params = new TreeSet<>();

    /**
     * Adds a new config parameter to the collection.
     *
     * @param group The group (can be null).
     * @param name  The name.
     * @param value The value.
     */
    public void addParam(String group, String name, String value) throws InvalidInputException
    {
        ParamEntry entry = new ParamEntry(group, name, value);
        if (entry.name == null)
        {
            throw new InvalidInputException(decodeWithEmptyPrefix(0, 20, 6));
        }
        // The set treats an entry equal to the new one as already present, so add alone would keep
        // the old value; removing first makes the new value replace it.
        params.remove(entry);
        params.add(entry);
    }

    /**
     * Gets all the parameters in the specified group.
     *
     * @param group The group name.
     * @return Map containing the parameter names and associated values.
     */
    public Map<String, String> getGroup(String group)
    {
        // Names differing only in case cannot coexist in the set, so each key here is unique.
        Map<String, String> groupParams = new HashMap<>();

        for (ParamEntry param : params)
        {
            if (param.matchesGroup(group))
            {
                groupParams.put(param.name, param.value);
            }
        }
        return groupParams;
    }

    /**
     * Gets the parameter names in the specified group.
     *
     * @param group The group.
     * @return Parameter names.
     */
    public List<String> getParamNamesInGroup(String group) {
        List<String> result = new ArrayList<>();
        for (ParamEntry param : params)
        {
            if (param.matchesGroup(group))
            {
                result.add(param.name);
            }
        }
        return result;
    }

    /**
     * Gets a parameter value.
     * <p/>
     * If a group is given and no parameter sorts at or after the requested one,
     * the ungrouped parameter with the same name is looked up instead.
     * <p/>
     * Parameter name matching is case-insensitive.
     *
     * @param group The group name.
     * @param name  The parameter name.
     * @return The parameter value, or the empty string if it is not found.
     */
    public synchronized String getParamValue(String group, String name) throws InvalidInputException
    {
        ParamEntry search = new ParamEntry(group, name, "");
        String result = "";
        if (search.name == null)
        {
            throw new InvalidInputException(decodeWithEmptyPrefix(20, 20, 22));
        }

        // ceiling finds the first entry at or after the search key; it is the wanted one only if
        // it compares equal, which the check below confirms.
        ParamEntry entry = params.ceiling(search);
        // The fallback to the ungrouped entry runs only when nothing sorts at or after the key; a
        // later non-matching entry returns the empty string instead.
        if (entry == null && group != null)
        {
            result = getParamValue(null, name);
        }
        else if (entry != null && entry.compareTo(search) == 0)
        {
            result = entry.value;
        }
        return result;
    }

    /**
     * Removes a parameter.
     *
     * @param group The group.
     * @param name  The name.
     * @return The removed parameter name, otherwise the empty string.
     */
    public synchronized String removeParam(String group, String name) throws InvalidInputException
    {
        ParamEntry search = new ParamEntry(group, name, "");
        String result = "";
        if (search.name == null)
        {
            throw new InvalidInputException(decodeWithEmptyPrefix(40, 20, 71));
        }

        // Only an exact group and case-insensitive name match is removed, and no ungrouped
        // fallback is tried.
        ParamEntry entry = params.ceiling(search);
        if (entry != null && entry.compareTo(search) == 0)
        {
            params.remove(entry);
            // The stored name is returned, in its stored case, which can differ from the requested
            // one.
            result = entry.name;
        }
        return result;
    }
}
