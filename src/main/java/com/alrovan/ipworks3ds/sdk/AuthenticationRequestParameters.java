package com.alrovan.ipworks3ds.sdk;

/**
 * What Transaction.getAuthenticationRequestParameters returns: the values the app passes on to
 * its 3-D Secure server (crypto.ChallengeTransaction builds it from the session).
 */
public interface AuthenticationRequestParameters
{
}
