package com.alrovan.ipworks3ds.sdk.exception;

/**
 * A caller passed an argument the SDK cannot take; unchecked, as the SDK throws it without
 * declaring it.
 */
public class InvalidInputException extends RuntimeException
{
    public InvalidInputException(String message)
    {
        super(message);
    }

    public InvalidInputException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
