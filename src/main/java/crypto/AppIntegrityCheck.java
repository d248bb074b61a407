/*
 * Runs every device and app check once, inside the constructor, and adds one Warning to the
 * warnings list for each check that fails. The checks cover root, signing certificate, debugger,
 * emulator and old OS. The signature comparison runs only when the device is not an emulator, the
 * pinning check passes and no untrusted install is reported; any other path leaves signatureValid
 * false, so the tamper warning is added. Callers read the public warnings list after construction.
 */
package crypto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.alrovan.ipworks3ds.sdk.Warning;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AppIntegrityCheck {

	public static final String rootWarningId = StringTable.stringAt(0, 4, 4);
	public static final String tamperWarningId = StringTable.stringAt(4, 4, 6);
	public static final String emulatorWarningId = StringTable.stringAt(8, 4, 103);
	public static final String debugWarningId = StringTable.stringAt(12, 4, 45);
	public static final String osWarningId = StringTable.stringAt(16, 4, 90);

	public final List<Warning> warnings;

    public AppIntegrityCheck(Context ctx, LicenseConfig config) {
        String expectedSignature = config.appSignature;
        List<String> trustedStores = config.trustedStores;
        List<String> maliciousPackages = config.maliciousApps;
		List<Warning> w = new ArrayList<>();

		if (DeviceChecks.isRooted(ctx, true)) {
			w.add(new HighSeverityWarning());
		}

		// stays false unless the checks below run and the signing certificate matches
		boolean signatureValid = false;

		// Stores its result in the static DeviceChecks.pinnedCheck, so it is refreshed on each
		// construction and read back in the condition on the next line.
		DeviceChecks.pinnedCheck = DeviceChecks.checkPinning(ctx, trustedStores, config.requirePinning);
		if (!DeviceChecks.isEmulator(ctx) && (DeviceChecks.pinnedCheck) && !DeviceChecks.isInstalledFromUntrusted(ctx, maliciousPackages)) {
			boolean signatureMatched = false;
			// A null or empty expected signature skips the comparison, leaves signatureMatched
			// false and leads to the tamper warning without logging an event.
			if (expectedSignature != null && expectedSignature.length() != 0) {
				// Strips colons and lower-cases the value, so "AB:CD" becomes "abcd". The hex
				// string built from the digest below must use the same form to match.
				String norm = expectedSignature.replace(":", "").toLowerCase(Locale.US);
				PackageManager pm = ctx.getPackageManager();
				if (pm != null) {
					Signature[] signatures = null;
					try {
						// From API 28, an app with several signers is checked against its current
						// content signers. Otherwise the whole signing certificate history is
						// checked, so a match with any past certificate counts.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
							PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
							SigningInfo signingInfo = info.signingInfo;
							if (signingInfo.hasMultipleSigners()) {
								signatures = signingInfo.getApkContentsSigners();
							} else {
								signatures = signingInfo.getSigningCertificateHistory();
							}
						} else {
							PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
							signatures = info.signatures;
						}
					} catch (PackageManager.NameNotFoundException e) {
						signatures = null;
					}
					if (signatures != null) {
						for (Signature sig : signatures) {
							try {
								// Creates a new digest for each signature. A
								// NoSuchAlgorithmException only skips that signature, so if the
								// algorithm is never available, nothing matches.
								MessageDigest md = MessageDigest.getInstance(StringTable.entryAt(1553, 7, 0));
								byte[] hash = md.digest(sig.toByteArray());
								StringBuilder hex = new StringBuilder(hash.length * 2);
								for (byte b : hash) {
									hex.append(String.format(StringTable.textAt(414, 4, 56), b));
								}
								if (norm.equals(hex.toString())) {
									signatureMatched = true;
									break;
								}
							} catch (NoSuchAlgorithmException e) {
							}
						}
						// Logs "03" only when certificates were read and none of them matched.
						if (!signatureMatched) {
							DeviceChecks.logEvent("03");
						}
					}
				}
			}
			signatureValid = signatureMatched;
		}

		if (!signatureValid) {
			w.add(new HighSeverityWarning3());
		}

		if (DeviceChecks.isDebuggerAttached()) {
			w.add(new HighSeverityWarning2());
		}

		// isEmulator is called a second time here, so an emulator both blocks the signature check
		// above and gets its own warning.
		if (DeviceChecks.isEmulator(ctx)) {
			w.add(new MediumSeverityWarning());
        }

        // An SDK level below KITKAT adds the low-severity warning.
        boolean allowInsecure = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if (!allowInsecure) {
			w.add(new LowSeverityWarning());
		}

		warnings = w;

	}

	public static AppIntegrityCheck create(Context ctx, LicenseConfig config) {
		// Builds the check with the application context instead of the context that was passed in.
		return new AppIntegrityCheck(ctx.getApplicationContext(), config);
	}
}
