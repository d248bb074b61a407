package crypto;

import com.alrovan.ipworks3ds.sdk.Warning;

/**
 * The Android version is older than the SDK supports. Its message is in the hidden string table.
 */
public final class LowSeverityWarning implements Warning {
    public static String MESSAGE;

    @Override
    public String getID() {
        return AppIntegrityCheck.osWarningId;
    }

    @Override
    public String getMessage() {
        return MESSAGE;
    }

    @Override
    public Severity getSeverity() {
        return Severity.LOW;
    }
}
