/*
 * Implements the root-device warning, with a fixed ID, a HIGH severity and a message from
 * ChallengeUtil.
 */
package crypto;

import com.alrovan.ipworks3ds.sdk.Warning;

public final class HighSeverityWarning implements Warning {
  @Override
  public String getID() {
    return AppIntegrityCheck.rootWarningId;
  }
  @Override
  public String getMessage() {
    return ChallengeUtil.decodeTextA(20,21,6);
  }
  @Override
  public Severity getSeverity() {
    return Severity.HIGH;
  }
}
