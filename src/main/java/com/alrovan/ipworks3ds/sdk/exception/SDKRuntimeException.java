package com.alrovan.ipworks3ds.sdk.exception;

/**
 * An error inside the SDK; unchecked, as the SDK throws it without declaring it.
 */
public class SDKRuntimeException extends RuntimeException
{
    public SDKRuntimeException(String message)
    {
        super(message);
    }

    public SDKRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
