/*
 * Reports a medium-severity warning whose ID is AppIntegrityCheck.emulatorWarningId and whose text
 * comes from ChallengeUtil.decodeTextA.
 */
package crypto;

import com.alrovan.ipworks3ds.sdk.Warning;

public final class MediumSeverityWarning implements Warning {
	@Override
	public String getID() {
		return AppIntegrityCheck.emulatorWarningId;
	}

	@Override
	public Warning.Severity getSeverity() {
		return Warning.Severity.MEDIUM;
	}

	@Override
	public String getMessage() {
		return ChallengeUtil.decodeTextA(125, 34, 39);
	}
}
