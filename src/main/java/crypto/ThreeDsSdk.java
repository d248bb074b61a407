/*
 * Holds the single SDK instance behind ThreeDsClient and manages its lifecycle around one shared
 * SdkClient session. initialize checks its input, builds LicenseConfig and the session, and runs
 * the integrity check. It turns the resulting warnings into security events and, together with
 * collected device data, into pending items kept on the session. createTransaction, getSDKVersion,
 * getWarnings, getSession and cleanup all pass through checkInitialized, so they work only after a
 * successful initialize. cleanup releases the pending items and session fields and clears the
 * flag, so initialize can run again.
 */
package crypto;

import android.content.Context;
import android.os.Looper;

import com.alrovan.ipworks3ds.sdk.ClientEventListener;
import com.alrovan.ipworks3ds.sdk.ConfigParameters;
import com.alrovan.ipworks3ds.sdk.SecurityEventListener;
import com.alrovan.ipworks3ds.sdk.Transaction;
import com.alrovan.ipworks3ds.sdk.Warning;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKAlreadyInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKNotInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ThreeDsSdk implements ThreeDsClient {
  /**
   * Built eagerly when the class loads; the other names are aliases of this one object.
   */
  public static final ThreeDsSdk INSTANCE2 = new ThreeDsSdk();
  // The names callers use for the one instance (ThreeDsClient.INSTANCE is typed as the interface).
  public static final ThreeDsSdk INSTANCE = INSTANCE2, instance = INSTANCE2;
  public static final Charset UTF8 = StandardCharsets.UTF_8;
  public static final String ERROR_TAG = ChallengeUtil.decodeTextB(0,7,113);
  public static final String DEBUG_TAG = ChallengeUtil.decodeTextB(7,10,123);
  public static final String INFO_TAG = ChallengeUtil.decodeTextB(17,8,5);

  public ChallengeStatusReceiverDelegate errorHandler;
  public UiCustomization uiCustomization;
  public LicenseConfig settings;
  /**
   * Set true only as the last step of initialize and cleared by cleanup; checkInitialized tests
   * it.
   */
  public boolean initialized = false;
  public SdkClient session;
  public Context context;
  public List<Warning> warnings;
  public SecurityEventListener securityListener;

  @Override
  public void cleanup(Context context) throws SDKNotInitializedException {
    checkInitialized();
    ChallengeActivity.imageCache.clear();
    this.uiCustomization = null;
    if (warnings != null) {
      this.warnings = null;
    }
    SdkClient engine = this.session;
    // The client is sent a command before it disconnects. A WrappedError is ignored so that the
    // teardown still completes.
    if(engine.client != null) {
      try {
        engine.client.sendCommand(ChallengeUtil.decodeTextC(152, 19, 62));
      } catch (WrappedError e) {
        // ignore
      }
    }
    engine.disconnect();
    if(engine.pendingItems != null) {
      // Each pending item goes to StateCleaner before the list is cleared and dropped, so a later
      // transaction has nothing stale to copy.
      for(int i = 0, count = engine.pendingItems.size(); i < count; ++i) {
        final ConfigWrapper profile = this.session.pendingItems.get(i);
        StateCleaner.clearState(profile);
      }
      engine.pendingItems.clear();
      engine.pendingItems = null;
    }
    // The session object itself stays in place, but its fields are nulled, and the cleared flag
    // blocks further use until initialize builds a new session.
    engine.addressParser = null;
    engine.config = null;
    engine.sessionId = null;
    engine.context = null;
    this.initialized = false;
    this.context = null;
  }

  @Override
  public Transaction createTransaction(final String directoryServerID, final String messageCategory)
    throws InvalidInputException, SDKNotInitializedException, SDKRuntimeException {
    checkInitialized();
    // Runs every environment check before each transaction.
    DebugGuard.checkEnvironment(-1);
    SdkClient engine = this.session;
    // Connecting first guarantees that engine.client exists before it is used below.
    engine.ensureConnected();
    try {
      // The client is disconnected, its output list is replaced with the pending items, and its
      // password is set to the session ID. Any WrappedError from these steps surfaces as
      // SdkWrappedException.
      engine.client.disconnect();
      if(engine.pendingItems != null && engine.pendingItems.size() > 0) {
        final DeepCopyList2 list2 = engine.client.getOutputStream();
        list2.clear();
        list2.addAll(engine.pendingItems);
      }
      engine.client.setPassword(engine.sessionId);
    } catch (WrappedError e) {
      throw new SdkWrappedException(e);
    }
    return new ChallengeTransaction(directoryServerID, messageCategory);
  }

  @Override
  public String getSDKVersion() throws SDKNotInitializedException, SDKRuntimeException {
    checkInitialized();
    SdkClient engine = this.session;
    engine.ensureConnected();
    return engine.client.getVersion();
  }

  @Override
  public List<Warning> getWarnings() {
    checkInitialized();
    // Callers always get a fresh list, empty when there are no warnings, so they cannot change the
    // stored one.
    if(this.warnings == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(warnings);
  }

  @Override
  public void initialize(Context context, ConfigParameters configParameters, String locale, UiCustomization uiCustomization, ClientEventListener clientEventListener,
                         SecurityEventListener securityListener)
    throws InvalidInputException, SDKAlreadyInitializedException, SDKRuntimeException {
    // ensure not already initialized
    if(this.initialized) {
      throw new SDKAlreadyInitializedException();
    }
      
    // The configuration is checked before the context, so if both are null the configuration
    // message is the one thrown.
    if(configParameters == null) {
      throw new InvalidInputException(ChallengeUtil.decodeTextB(25, 35, 46));
    }
    else if(context == null) {
      throw new InvalidInputException(ChallengeUtil.decodeTextB(60, 37, 46));
    }
    
    this.context = context;
    // The listener is stored before the warning loop so that the events raised there reach it.
    this.securityListener = securityListener;
    this.settings = new LicenseConfig(configParameters);
    this.uiCustomization = uiCustomization;
    // The session takes settings, so LicenseConfig must be built first.
    this.session = new SdkClient(context, clientEventListener, this.settings);
    final AppIntegrityCheck secCheck = AppIntegrityCheck.create(context, this.settings);
    this.warnings = secCheck.warnings;
    List<Warning> sessionWarnings = this.warnings;

    // The mapping is root to HIGH ROOT, tamper to HIGH TAMPERED, emulator to HIGH EMULATOR, and
    // debug to MEDIUM DEBUG_ENABLED. Any other warning ID raises no event.
    if(sessionWarnings != null) {
      for(int iWarning = 0, count = sessionWarnings.size(); iWarning < count; ++iWarning) {
        final Warning thisWarning = sessionWarnings.get(iWarning);
        final String warningId = thisWarning.getID();
        if (AppIntegrityCheck.rootWarningId.equals(warningId)) {
          ThreeDsSdk.INSTANCE2.notifySecurityEvent(3, 1);
        }
        else if(AppIntegrityCheck.tamperWarningId.equals(warningId)) {
          ThreeDsSdk.INSTANCE2.notifySecurityEvent(3, 2);
        }
        else if(AppIntegrityCheck.emulatorWarningId.equals(warningId)) {
          ThreeDsSdk.INSTANCE2.notifySecurityEvent(3, 5);
        }
        else if(AppIntegrityCheck.debugWarningId.equals(warningId)) {
          ThreeDsSdk.INSTANCE2.notifySecurityEvent(2, 7);
        }
      }
    }
    SdkClient sdkSession = this.session;
    List<Warning> warnings2 = this.warnings;
    // Connecting here lets the collector read the client version.
    sdkSession.ensureConnected();

    DeviceInfoCollector collector = new DeviceInfoCollector(context,
      sdkSession.config, sdkSession.sessionId, sdkSession.client.getVersion());
    final List<ConfigWrapper> configHolders = new ArrayList<>();
    if (collector.context == null) {
      throw new InvalidInputException(ChallengeUtil.decodeTextD(0, 26, 102));
    }
    // Lower-case keys are filled from the config's keys only when they are not already set. They
    // stay null if there is no config.
    if (collector.lowerCaseKeys == null) {
      LicenseConfig collectorConfig = collector.config;
      if (collectorConfig != null) {
        List<String> keys = collectorConfig.keys;
        collector.lowerCaseKeys = new ArrayList<>();
        for (String key : keys) {
          collector.lowerCaseKeys.add(key.toLowerCase());
        }
      }
    }
    // Device data comes first, then one entry per warning ID. createTransaction later copies this
    // list into the client.
    collector.collectDeviceInfo(configHolders);
    if(warnings2 != null) {
      for (Warning warning : warnings2) {
        configHolders.add(new ConfigWrapper(warning.getID(), null, 2, 3));
      }
    }
    sdkSession.pendingItems = configHolders;

    // The crash handler is installed only when allowSelfSigned is set. It logs the message and
    // every stack frame, one per line, and ends the process with status 2 only when the crash
    // happens on the main thread.
    if (this.settings.allowSelfSigned) {
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread th, Throwable ex) {
          String errorString = ChallengeUtil.decodeTextB(97, 26, 27);
          errorString += ex.getLocalizedMessage();
          errorString += ChallengeUtil.decodeTextB(123, 14, 77);

          StackTraceElement[] trace = ex.getStackTrace();
          for (int ii = 0; ii < trace.length; ++ii) {
            errorString += trace[ii].toString();
            errorString += "\n";
          }

          ThreeDsSdk.this.logInfo(errorString);

          if (Looper.myLooper() == Looper.getMainLooper()) {
            System.exit(2);
          }
        }
      });
    }
    // return that we initialized correctly
    this.initialized = true;
  }

  /**
   * SDKNotInitializedException must be unchecked, since callers such as getWarnings declare no
   * throws.
   */
  public final void checkInitialized() {
    if (!this.initialized) {
      throw new SDKNotInitializedException(ChallengeUtil.decodeTextB(137, 31, 115));
    }
  }

  public ChallengeStatusReceiverDelegate getErrorHandler() {
	  // Created lazily on first use with a null argument and then reused.
	  if (this.errorHandler == null) {
		  this.errorHandler = new ChallengeStatusReceiverDelegate(null);
	  }

	  return this.errorHandler;
  }

  public SdkClient getSession() {
    checkInitialized();
    return this.session;
  }

  public void reportError(WrappedError e) {
	  // Converts the numeric error code to text before it is wrapped in an ErrorEvent for the
	  // handler.
	  String errorCode = TextUtil.newBuilder("").append(e.errorCode).toString();
	  String errorMsg = e.getMessage();

	  getErrorHandler().runtimeError(new ErrorEvent(errorCode, errorMsg));
  }

  public void logDebug(String debugMessage) {
      // Before any session exists the message is dropped. Debug and info both log at level 1 and
      // differ only by tag, while errors log at level 2.
      SdkClient serv = this.session;
      if (serv != null) {
        this.session.log(1, debugMessage,DEBUG_TAG);
      }
  }

  public void logError(String errorMessage) {
    SdkClient serv = this.session;
    if (serv != null) {
      this.session.log(2, errorMessage,ERROR_TAG);
    }
  }

  public void logInfo(String infoMessage) {
    SdkClient serv = this.session;
    if (serv != null) {
      this.session.log(1, infoMessage,INFO_TAG);
    }
  }

  public void notifySecurityEvent(int alarmLevel, int eventCode) {
    final SecurityEventListener listener = this.securityListener;
    // Without a listener nothing is reported.
    if(listener != null) {
      SecurityEventListener.Severity severity;
      // Level 1 maps to LOW, 2 to MEDIUM, and any other value to HIGH.
      switch (alarmLevel) {
        case 1:
          severity = SecurityEventListener.Severity.LOW;
          break;
        case 2:
          severity = SecurityEventListener.Severity.MEDIUM;
          break;
        default:
          severity = SecurityEventListener.Severity.HIGH;
          break;
      }
      SecurityEventListener.SecurityEvent alarm;
      // Codes 1 to 7 each map to their own event, and any other code also reports DEBUG_ENABLED.
      switch (eventCode) {
        case 1:
          alarm = SecurityEventListener.SecurityEvent.ROOT;
          break;
        case 2:
          alarm = SecurityEventListener.SecurityEvent.TAMPERED;
          break;
        case 3:
          alarm = SecurityEventListener.SecurityEvent.INSTALLED_FROM_UNTRUSTED_STORE;
          break;
        case 4:
          alarm = SecurityEventListener.SecurityEvent.HOOK;
          break;
        case 5:
          alarm = SecurityEventListener.SecurityEvent.EMULATOR;
          break;
        case 6:
          alarm = SecurityEventListener.SecurityEvent.DEBUGGING;
          break;
        case 7:
          alarm = SecurityEventListener.SecurityEvent.DEBUG_ENABLED;
          break;
        default:
          alarm = SecurityEventListener.SecurityEvent.DEBUG_ENABLED;
          break;
      }
      listener.alarm(severity, alarm);
    }
  }
}
