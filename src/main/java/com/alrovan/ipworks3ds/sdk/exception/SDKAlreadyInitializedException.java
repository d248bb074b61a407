package com.alrovan.ipworks3ds.sdk.exception;

/**
 * ThreeDS2Service.initialize was called again before cleanup.
 */
public class SDKAlreadyInitializedException extends Exception
{
    public SDKAlreadyInitializedException()
    {
        super();
    }
}
