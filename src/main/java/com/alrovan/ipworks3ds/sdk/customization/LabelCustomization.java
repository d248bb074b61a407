package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.customization.UiCustomization.LabelType;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * The <code>LabelCustomization</code> class provides a body of methods that allow for customization of the label text in
 * the Challenge UI.
 * <p>
 * Before calling doChallenge, methods from this class can be invoked to enable the use of a particular label
 * customization in a UI.
 * </p>
 */
public final class LabelCustomization extends Customization {

    public String headingTextFontName;
    /**
     * -1 marks these sizes and the alignment as unset; the setters refuse negatives, so -1 can
     * only come from this default.
     */
    public int headingTextFontSize = -1;
    public String headingTextColor;
    public int headingTextAlignment = -1;
    public String inputLabelTextFontName;
    public int inputLabelTextFontSize = -1;
    public String inputLabelTextColor;

    /**
     * Each per-label map stays null until its first setter call; the getters return null for both
     * a null map and a missing key.
     */
    public Map<LabelType, String> backgroundColors = null;
    public Map<LabelType, String> textColors = null;
    public Map<LabelType, String> textFontNames = null;
    public Map<LabelType, Integer> textFontSizes = null;
    /**
     * Each stored array is new per call, so padding for one label never shares storage with
     * another.
     */
    public Map<LabelType, int[]> paddings = null;

    // -------------- Getters --------------

    /**
     * Returns the hex color value for the background color of the label.
     * @param labelType — the label for which the particular property relates to.
     * @return a string containing the hex color String.
     */
    public String getBackgroundColor(LabelType labelType) {

        // Guards the lazily made map; without it an unset map would throw NullPointerException.
        if (backgroundColors == null) {
            return null;
        }

        // A null labelType is a legal HashMap key here, so it looks up whatever was stored under
        // null.
        return backgroundColors.get(labelType);
    }

    /**
     * Returns the text alignment for the headings in certain sections of the label text.
     * The options are as follows:
     * 0 – left-aligned
     * 1 – right-aligned
     * 2 – centered
     * 
     * @return the text alignment option, represented as an integer.
     */
    public int getHeadingTextAlignment() {
        // Returns -1 if never set; setHeadingTextAlignment does not limit the value to 0, 1 or 2.
        return headingTextAlignment;
    }

    /**
     * Returns the color of the heading for the certain section of the label text
     * 
     * @return a string containing the hex color String.
     */
    public String getHeadingTextColor() {
        return headingTextColor;
    }

    /**
     * Returns the string name of the font family used for the heading for certain sections of the label text
     * 
     * @return a string containing the name of the desired font for the headings.
     */
    public String getHeadingTextFontName() {
        return headingTextFontName;
    }

    /**
     * Returns the font size of heading for certain sections of the label text.
     * 
     * @return an integer representing the font size.
     */
    public int getHeadingTextFontSize() {
        return headingTextFontSize;
    }

    /**
     * Returns the color of the heading for the input text.
     * 
     * @return a string containing the hex color String.
     */
    public String getInputLabelTextColor() {
        return inputLabelTextColor;
    }

    /**
     * Returns the string name of the font family used for headings for the input text.
     * 
     * @return a string containing the name of the desired font for the input text headings.
     */
    public String getInputLabelTextFontName() {
        return inputLabelTextFontName;
    }

    /**
     * Returns the font size of heading for the input text.
     * 
     * @return an integer representing the font size.
     */
    public int getInputLabelTextFontSize() {
        return inputLabelTextFontSize;
    }

    /**
     * Returns the padding to apply to the valid form text.
     * 
     * @param labelType the label the padding applies to.
     * @return int array of padding [top, left, bottom, right]
     */
    public int[] getPadding(LabelType labelType) {
        if (paddings == null) {
            return null;
        }

        return paddings.get(labelType);
    }

    /**
     * Returns the hex color value for the color of the text for particular properties of the label.
     * @param labelType — the property of the label text for which this relates to.
     * @return a string containing the hex color String.
     */
    public String getTextColor(LabelType labelType) {

        if (textColors == null) {
            return null;
        }

        return textColors.get(labelType);
    }

    /**
     * Returns the string name of the font family used for certain properties of the label text.
     * @param labelType — the property of the label text for which this relates to.
     * @return a string containing the name of the desired font for the given label type.
     */
    public String getTextFontName(LabelType labelType) {

        if (textFontNames == null) {
            return null;
        }

        return textFontNames.get(labelType);
    }

    /**
     * Returns the font size of a certain property of the label text given by the labelType parameter
     * @param labelType — the property of the label text for which this relates to.
     * @return an integer representing the font size.
     */
    public Integer getTextFontSize(LabelType labelType) {

        // Returns a boxed Integer so "not set" can be null rather than a magic number.
        if (textFontSizes == null) {
            return null;
        }

        return textFontSizes.get(labelType);
    }

    // -------------- Setters --------------

    /**
     * Sets the hex color value for the background color of the label.
     * labelType — the property of the label to apply the customization to.
     * @param color, the hex color String.
     */
    public void setBackgroundColor(LabelType labelType, String color) {
        // The map is made on first write, so an object with no per-label settings never allocates
        // one.
        if (backgroundColors == null) {
            backgroundColors = new HashMap<LabelType, String>();
        }

        // A later call for the same labelType replaces the earlier color, and the color is not
        // checked, unlike setHeadingTextColor.
        backgroundColors.put(labelType, color);
    }

    /**
     * Sets the text alignment for the headings in certain sections of the label text. 
     * The options are as follows:
	 * 0 – left-aligned
	 * 1 – right-aligned
	 * 2 – centered
	 * @param headingTextAlignment the text alignment option to be set and represented as an integer.
     */
    public void setHeadingTextAlignment(int headingTextAlignment) {
        // No range check; values outside 0 to 2 are stored as given.
        this.headingTextAlignment = headingTextAlignment;
    }

    /**
     * Sets the hex color value for the color of the headings in certain sections of the label text.
     * @param headingTextColor — the hex color String.
     */
    public void setHeadingTextColor(String headingTextColor) throws InvalidInputException {
        // Checked before assignment, so a rejected color leaves the previous value.
        Customization.checkColor(headingTextColor);
        this.headingTextColor = headingTextColor;
    }

    /**
     * Sets the string name of the font family used for certain sections of the label text.
     * @param headingTextFontName — the name of the desired font.
     */
    public void setHeadingTextFontName(String headingTextFontName) throws InvalidInputException {
        // Null and empty names are refused; the per-label setTextFontName accepts both.
        checkNotEmpty(headingTextFontName);
        this.headingTextFontName = headingTextFontName;
    }

    /**
     * Sets the font size of headings in certain sections of the label text.
     * @param headingTextFontSize — the integer representing the desired font size.
     */
    public void setHeadingTextFontSize(int headingTextFontSize) throws InvalidInputException {
        checkNonNegative(headingTextFontSize);
        this.headingTextFontSize = headingTextFontSize;
    }

    /**
     * Sets the hex color value for the color of the headings in certain sections of the input label text.
     * @param inputtextColor — the hex color String.
     */
    public void setInputLabelTextColor(String inputtextColor) throws InvalidInputException {
        Customization.checkColor(inputtextColor);
        this.inputLabelTextColor = inputtextColor;
    }

    /**
     * Sets the string name of the font family used for headings in certain sections of the input label text.
     * @param inputLabelTextFontName — the name of the desired font.
     */
    public void setInputLabelTextFontName(String inputLabelTextFontName) throws InvalidInputException {
        checkNotEmpty(inputLabelTextFontName);
        this.inputLabelTextFontName = inputLabelTextFontName;
    }

    /**
     * Sets the font size of headings in certain sections of the input label text.
     * @param inputLabelTextFontSize — the integer representing the desired font size.
     */
    public void setInputLabelTextFontSize(int inputLabelTextFontSize) throws InvalidInputException {
        checkNonNegative(inputLabelTextFontSize);
        this.inputLabelTextFontSize = inputLabelTextFontSize;
    }

    /**
     * Sets the padding to apply to the valid form text.
     * @param top the amount of padding to apply to the top.
     * @param left the amount of padding to apply to the left.
     * @param bottom the amount of padding to apply to the bottom.
     * @param right the amount of padding to apply to the right.
     */
    public void setPadding(LabelType labelType, int top, int left, int bottom, int right) {
        if (paddings == null) {
            paddings = new HashMap<LabelType, int[]>();
        }

        // A fresh array per call, so a caller keeping an earlier result from getPadding does not
        // see later changes.
        paddings.put(labelType, new int[]{ top, left, bottom, right });
    }

    /**
     * Sets the hex color value for the color of the text for particular properties of the label.
     * @param labelType — the property of the label text for which this relates to.
     * @param color — the hex color String.
     */
    public void setTextColor(LabelType labelType, String color) {
        if (textColors == null) {
            textColors = new HashMap<LabelType, String>();
        }

        // Stores without a color check, so null or a non-'#' string is accepted here.
        textColors.put(labelType, color);
    }

    /**
     * Sets the string name of the font family used for a property of the label text.
     * @param labelType — the property of the label text for which this relates to.
     * @param textFontName — the name of the desired font.
     */
    public void setTextFontName(LabelType labelType, String textFontName) {
        if (textFontNames == null) {
            textFontNames = new HashMap<LabelType, String>();
        }

        textFontNames.put(labelType, textFontName);
    }

    /**
     * Sets the font size of a certain property of the label text given by the labelType parameter.
     * @param labelType — the property of the label text for which this relates to.
     * @param textFontSize — the integer representing the font size.
     */
    public void setTextFontSize(LabelType labelType, Integer textFontSize) {
        if (textFontSizes == null) {
            textFontSizes = new HashMap<LabelType, Integer>();
        }

        // Accepts null and negative sizes, unlike setHeadingTextFontSize, which refuses negatives.
        textFontSizes.put(labelType, textFontSize);
    }
}
