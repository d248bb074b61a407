package com.alrovan.ipworks3ds.sdk.core;

import crypto.ChallengeActivity;

/**
 * The challenge screen for an out-of-band challenge (UI type 04); ChallengeUtil.createChallengeIntent
 * starts it. While it waits for the out-of-band step, ChallengeActivity.buildChallengeView shows
 * the session's out-of-band text.
 */
public class ClientOutOfBandChallengeListener extends ChallengeActivity
{
    public boolean waitingForOob = false;

    public boolean isWaitingForOob()
    {
        return waitingForOob;
    }
}
