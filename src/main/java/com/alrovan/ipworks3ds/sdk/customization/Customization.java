/*
 * Base class for the toolbar, label, button and text-box customizations, holding shared text
 * styling plus the validation helpers their setters call before storing a value. Each helper
 * throws InvalidInputException, with a message from ChallengeUtil.decodeError, when its rule
 * fails.
 */
package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

import crypto.ChallengeUtil;

/**
 * The superclass of multiple UI Customization classes.
 * (ToolbarCustomization, LabelCustomization, ButtonCustomization, TextBoxCustomization)
 */
public class Customization {

    /**
     * Only checks for a non-empty string starting with '#', so "#12" passes and "red" fails;
     * static so UiCustomization can reuse it.
     */
    public static void checkColor(String color) {
        if (color == null || color.isEmpty() || color.charAt(0) != '#') {
            throw new InvalidInputException(ChallengeUtil.decodeError(51, 36, 70), null);
        }
    }

    public String textColor;
    public String textFontName;
    public int textFontSize = 0;

    public Customization() {
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTextFontName() {
        return textFontName;
    }

    public int getTextFontSize() {
        return textFontSize;
    }

    /**
     * Unlike subclass color setters, stores any value, including null, without checkColor.
     */
    public void setTextColor(String textColor) throws InvalidInputException {
        this.textColor = textColor;
    }

    public void setTextFontName(String textFontName) throws InvalidInputException {
        this.textFontName = textFontName;
    }

    public void setTextFontSize(int textFontSize) throws InvalidInputException {
        checkNonNegative(textFontSize);
        this.textFontSize = textFontSize;
    }

    /**
     * Zero passes, so -1 defaults in subclasses cannot be set back through setters.
     */
    public void checkNonNegative(int value) {
        if (value < 0) {
            throw new InvalidInputException(ChallengeUtil.decodeError(0, 27, 78), null);
        }
    }

    /**
     * Whitespace such as " " passes, since only null and length zero are rejected.
     */
    public void checkNotEmpty(String value) {
        if (value == null || value.length() == 0) {
            throw new InvalidInputException(ChallengeUtil.decodeError(27, 24, 24), null);
        }
    }
}
