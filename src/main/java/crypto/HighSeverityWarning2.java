package crypto;

import com.alrovan.ipworks3ds.sdk.Warning;

public final class HighSeverityWarning2 implements Warning {
    @Override
    public String getID() {
        return AppIntegrityCheck.debugWarningId;
    }

    @Override
    public String getMessage() {
        return ChallengeUtil.decodeTextA(84, 41, 122);
    }

    @Override
    public Severity getSeverity() {
        return Severity.HIGH;
    }
}
