package com.alrovan.ipworks3ds.sdk.core;

import crypto.ChallengeActivity;

/**
 * The challenge screen for an HTML challenge (UI type 05); ChallengeUtil.createChallengeIntent
 * starts it. Its ChallengeWebViewClient hands it the query of the page's challenge URL, the
 * answer the page submits.
 */
public class ClientWebChallengeListener extends ChallengeActivity
{
    public void ᇶ(String query)
    {
        submitAnswer(query, this);
    }
}
