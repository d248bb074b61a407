package crypto;

/**
 * Stand-in for the licence service: the runtime licence check SslClient runs before its first use.
 * No licence key is held here, so every check is refused.
 */
public class LicenseChecker {
    public static void verify(int product, Class component, String runtimeLicense) {
        throw new ValidationException("No valid runtime licence for " + component.getName());
    }
}
