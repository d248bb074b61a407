package crypto;

import com.alrovan.ipworks3ds.sdk.ConfigParameters;
import com.alrovan.ipworks3ds.sdk.ConfigParameters.Builder;

import java.util.List;
import java.util.Map;

/**
 * The SDK's settings read once from the ConfigParameters the app passed to initialize, group by
 * group as ConfigParameters.Builder.build stored them.
 */
public class LicenseConfig {
    // Directory server id to its public key, and to its CA.
    public Map<String, String> primaryHosts;
    public Map<String, String> directoryCas;
    // The device parameters not to collect (DeviceInfoCollector lower-cases them).
    public List<String> keys;
    public List<String> trustedStores;
    public List<String> maliciousApps;
    public List<String> clientConfigNames;
    public String appSignature;
    public String runtimeLicense;
    public String appSha256Hash;
    // No ConfigParameters entry sets these; they stay off.
    public boolean requirePinning;
    public boolean allowSelfSigned;
    public boolean strictMode;
    public boolean verifyHostname;
    public boolean debugEnabled;

    public LicenseConfig(ConfigParameters params) {
        primaryHosts = params.getGroup(Builder.GROUP_DIRECTORY_SERVER_KEY);
        directoryCas = params.getGroup(Builder.GROUP_DIRECTORY_SERVER_CA);
        keys = params.getParamNamesInGroup(Builder.GROUP_DEVICE_PARAMETER_BLACK_LIST);
        trustedStores = params.getParamNamesInGroup(Builder.GROUP_TRUSTED_APP_STORES);
        maliciousApps = params.getParamNamesInGroup(Builder.GROUP_MALICIOUS_APPS);
        clientConfigNames = params.getParamNamesInGroup(Builder.GROUP_CLIENT_CONFIG);
        appSignature = params.getParamValue(null, Builder.APP_SIGNATURE);
        runtimeLicense = params.getParamValue(null, Builder.RUNTIME_LICENSE);
        appSha256Hash = params.getParamValue(null, Builder.APP_SHA256_HASH_VALUE);
    }
}
