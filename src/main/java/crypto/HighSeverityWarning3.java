package crypto;

import com.alrovan.ipworks3ds.sdk.Warning;

/**
 * The app's signing certificate did not match the expected one. Its message is in the hidden
 * string table.
 */
public final class HighSeverityWarning3 implements Warning {
    public static String MESSAGE;

    @Override
    public String getID() {
        return AppIntegrityCheck.tamperWarningId;
    }

    @Override
    public String getMessage() {
        return MESSAGE;
    }

    @Override
    public Severity getSeverity() {
        return Severity.HIGH;
    }
}
