package com.alrovan.ipworks3ds.sdk;

/**
 * Told when a device check finds a risk (crypto.ThreeDsSdk.notifySecurityEvent maps its codes
 * 1 to 7 onto SecurityEvent in this order).
 */
public interface SecurityEventListener
{
    enum Severity
    {
        LOW, MEDIUM, HIGH
    }

    enum SecurityEvent
    {
        ROOT, TAMPERED, INSTALLED_FROM_UNTRUSTED_STORE, HOOK, EMULATOR, DEBUGGING, DEBUG_ENABLED
    }

    void alarm(Severity severity, SecurityEvent event);
}
