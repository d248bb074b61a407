package crypto;

/**
 * Whether the network can be used; ChallengeTransaction refuses to send while it is not.
 */
public class NetworkStatus {
    public static boolean available = true;
}
