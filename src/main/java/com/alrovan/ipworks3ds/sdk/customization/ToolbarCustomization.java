package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

/**
 * The <code>ToolbarCustomization</code> class provides a body of methods that allow for customization of the title that appears
 * on the toolbar that is placed at the top of the Challenge UI view.
 * <p>
 * Before calling doChallenge, methods from this class can be invoked to enable the use of a particular toolbar
 * customization in the Challenge UI.
 * </p>
 */
public final class ToolbarCustomization extends Customization {

	/**
	 * All three stay null until set, and the getters return null then.
	 */
	public String buttonText;
	public String backgroundColor;
	public String headerText;
	
	// -------------- Getters --------------
	
	/**
	 * Returns the hex color value for the color of the toolbar background.
	 * @return a string containing the hex color String.
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Returns the text that will be displayed on the right side of the toolbar as the button text that the
	 * dismisses the UI view.
	 * @return the string value that is to be part of the button on the toolbar
	 */
	public String getButtonText() {
		return buttonText;
	}

	/**
	 * Returns the text that will be displayed on the left side of the toolbar as the header text of the challenge UI.
	 * @return the string value that is to be part of the header text on the toolbar.
	 */
	public String getHeaderText() {
		return headerText;
	}
	
	// -------------- Setters --------------	
	
	/**
	 * Sets the hex color value for the color of the toolbar background.
	 * @param backgroundColor the color to set the background of the toolbar.
	 */
	public void setBackgroundColor(String backgroundColor) throws InvalidInputException {
				// Unlike the other color setters, this stores the value with no checkColor call,
				// so null or any string is kept.
				this.backgroundColor = backgroundColor;
			}

	/**
	 * Sets the text that will be displayed on the right side of the toolbar as the button text that the
	 * dismisses the UI view.
	 * @param buttonText the String value to be placed as the text on the button.
	 */
	public void setButtonText(String buttonText) throws InvalidInputException {
				// No empty or null check is made on the text.
				this.buttonText = buttonText;
			}

	/**
	 * Sets the header text for the UI.
	 * @param headerText the String value to be placed as the header text.
	 */
	public void setHeaderText(String headerText) throws InvalidInputException {
				this.headerText = headerText;
			}
}
