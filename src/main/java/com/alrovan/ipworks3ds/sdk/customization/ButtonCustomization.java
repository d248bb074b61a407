package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

/**
 * The <code>ButtonCustomization</code> class provides a body of methods that allow for customization of a certain button object in the SDK Challenge User Interface.
 * <p>
 * Before calling doChallenge, methods from this class can be invoked to enable the use of a particular button customization in a UI.
 * </p>
 */
public final class ButtonCustomization extends Customization {

	public String backgroundColor;
	/**
	 * -1 means no radius was set, since setCornerRadius rejects negatives and so can never store
	 * -1 itself.
	 */
	public int cornerRadius = -1;
	/**
	 * 0 is the unset default, and setHeight applies no check, so a negative height can be stored.
	 */
	public int height = 0;
	/**
	 * Stays null until setPadding is first called, so callers of getPadding must handle null.
	 */
	public int[] padding;
	
// -------------- Getters --------------
	
	/**
	 * Returns the hex color value for the background color of the button.
	 * @return a string containing the hex color String.
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Returns the corner radius that will be applied to the button.
	 * @return the radius for the corners of the button as an int.
	 */
	public int getCornerRadius() {
		return cornerRadius;
	}

	/**
	 * Returns the height of the button.
	 * @return the height.
	 */
	public int getHeight(){
		return height;
	}

	/**
	 * Returns the padding to apply to the button.
	 * @return int array of padding [top, left, bottom, right]
	 */
	public int[] getPadding(){ return padding; }

	
// -------------- Setters --------------	
	
	/**
	 * Sets the background color that the button will have when it is presented to the user.
	 * @param backgroundColor the hex color String that the button will have as a background.
	 */
	public void setBackgroundColor(String backgroundColor) throws InvalidInputException {
        // Rejects null, empty, or any string not starting with '#', before the field is touched,
        // so a failed call keeps the old color.
        Customization.checkColor(backgroundColor);
        this.backgroundColor = backgroundColor;
	}

	/**
	 * Sets the corner radius to be applied to the button.
	 * @param cornerRadius the integer radius for the button's corners.
	 */
	public void setCornerRadius(int cornerRadius) throws InvalidInputException {
        // A failed check throws before assignment, leaving the previous radius in place.
        checkNonNegative(cornerRadius);
        this.cornerRadius = cornerRadius;
	}

	/**
	 * Sets the height of the button.
	 * @param height the height of the button.
	 */
	public void setHeight(int height){
		this.height = height;
	}

	/**
	 * Sets the padding to apply to the button.
	 * @param top the amount of padding to apply to the top.
	 * @param left the amount of padding to apply to the left.
	 * @param bottom the amount of padding to apply to the bottom.
	 * @param right the amount of padding to apply to the right.
	 */
	public void setPadding(int top, int left, int bottom, int right) {
		// The array is made once and then rewritten in place, so any array got from getPadding
		// earlier sees the new values.
		if (this.padding == null) this.padding = new int[4];
		// Index order is top, left, bottom, right, as getPadding documents; readers must follow
		// the same order.
		this.padding[0] = top;
		this.padding[1] = left;
		this.padding[2] = bottom;
		this.padding[3] = right;
	}
}
