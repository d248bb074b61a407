package com.alrovan.ipworks3ds.sdk.exception;

/**
 * A call that needs ThreeDS2Service.initialize came before it; unchecked, as the SDK throws it
 * without declaring it.
 */
public class SDKNotInitializedException extends RuntimeException
{
    public SDKNotInitializedException(String message)
    {
        super(message);
    }
}
