package com.alrovan.ipworks3ds.sdk.core;

import crypto.ChallengeActivity;

import java.util.List;

/**
 * The challenge screen for a single-select challenge (UI type 02); ChallengeUtil.createChallengeIntent
 * starts it, and ChallengeActivity.buildChallengeView hands it the session's items, one radio
 * button for each option.
 */
public class ClientSingleSelectorChallengeListener extends ChallengeActivity
{
    public List<?> input;

    public void setInput(List<?> input)
    {
        this.input = input;
    }

    /**
     * One option for each item of the input; null while no input was set.
     */
    public String[] getOptions()
    {
        if (input == null) {
            return null;
        }
        String[] options = new String[input.size()];
        for (int i = 0; i < options.length; i++) {
            options[i] = String.valueOf(input.get(i));
        }
        return options;
    }
}
