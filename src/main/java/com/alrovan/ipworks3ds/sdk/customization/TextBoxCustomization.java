package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

/**
 * <p>The <code>TextBoxCustomization</code> class provides a body of methods that allow for customization of the text boxes in
 * the SDK Challenge UI.</p>
 * 
 * <p>Before calling doChallenge, methods from this class can be invoked to enable the use of a particular Text Box
 * customization in the Challenge UI.</p>
 */
public final class TextBoxCustomization extends Customization {

	public String borderColor;
	/**
	 * -1 marks both fields as unset; their setters refuse negatives, so -1 comes only from here.
	 */
	public int borderWidth = -1;
	public int cornerRadius = -1;
	
	// -------------- Getters --------------
	
	/**
	 * Returns the hex color value for the color of the border of the text box.
	 * @return a string containing the hex color String.
	 */
	public String getBorderColor() {
		return borderColor;
	}

	/**
	 * Returns the width of the border of the text box as an integer.
	 * @return an integer indicating the width of the border.
	 */
	public int getBorderWidth() {
		return borderWidth;
	}

	/**
	 * Returns the corner radius that will be applied to all of the corners of the text box, as an int.
	 * @return an integer radius indicating how round the text field's corners are to be.
	 */
	public int getCornerRadius() {
		return cornerRadius;
	}
	
	// -------------- Setters --------------	

	/**
	 * Sets the hex color value for the color of the border of the text box.
	 * @param borderColor the color of the border as a Hex Color String.
	 */
	public void setBorderColor(String borderColor) throws InvalidInputException {
	    // Only a leading '#' is enforced; a failed check keeps the old border color.
	    Customization.checkColor(borderColor);
	    this.borderColor = borderColor;
	}

	/**
	 * Sets the width of the border of the text box.
	 * @param borderWidth the width of the border as an integer.
	 */
	public void setBorderWidth(int borderWidth) throws InvalidInputException {
        // Zero is accepted as a width; only negative values throw.
        checkNonNegative(borderWidth);
        this.borderWidth = borderWidth;
	}

	/**
	 * Sets the corner radius to be applied to all of the corners of the text box.
	 * @param cornerRadius the integer radius for the text field's corners.
	 */
	public void setCornerRadius(int cornerRadius) throws InvalidInputException {
        checkNonNegative(cornerRadius);
        this.cornerRadius = cornerRadius;
	}
}
