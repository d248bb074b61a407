package com.alrovan.ipworks3ds.sdk;

/**
 * A warning raised by the device checks at initialize, read with ThreeDS2Service.getWarnings.
 */
public interface Warning
{
    enum Severity
    {
        LOW, MEDIUM, HIGH
    }

    String getID();

    String getMessage();

    Severity getSeverity();
}
