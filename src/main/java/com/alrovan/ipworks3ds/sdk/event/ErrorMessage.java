package com.alrovan.ipworks3ds.sdk.event;

/**
 * The error a ProtocolErrorEvent carries.
 */
public interface ErrorMessage
{
}
