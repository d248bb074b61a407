package com.alrovan.ipworks3ds.sdk.core;

import crypto.ChallengeActivity;

/**
 * The challenge screen for a text challenge (UI type 01); ChallengeUtil.createChallengeIntent
 * starts it.
 */
public class ClientTextChallengeListener extends ChallengeActivity
{
}
