package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

import java.util.HashMap;
import java.util.Map;

import crypto.ChallengeUtil;
import crypto.TextUtil;

/**
 * <p>The <code>UiCustomization</code> class provides a body of methods that allow for customization of the UI elements in
 * the SDK Challenge View (as opposed to Test Challenge View).</p> 
 * 
 * <p>Methods from this class can be invoked to set specifications on how certain UI elements of the SDK Challenge View will behave in the view once
 * the UI is displayed.</p>
 * 
 * <p>This value is then used in the creation and display of the Challenge UI.</p>
 */
public final class UiCustomization {
	
	/**
	 * Final maps: the references never change, but entries are added lazily by the getters and
	 * replaced by the setters.
	 */
	public final Map<ButtonType, ButtonCustomization> buttonCustomizations = new HashMap<ButtonType, ButtonCustomization>();
	/**
	 * Keyed by the concrete class, so each Customization subclass has at most one stored instance;
	 * the getters cast on that basis.
	 */
	public final Map<Class<? extends Customization>, Customization> customizations = new HashMap<Class<? extends Customization>, Customization>();
	/**
	 * 0 is the default position, and its setter stores any int without limiting it to 0 or 1.
	 */
	public int informationZoneIconPosition = 0;
	/**
	 * Null until setBackground succeeds.
	 */
	public String background = null;

	/**
	 * Enum constants represent the name of different button types for a certain button object in the SDK Challenge User Interface.
	 * <p>
	 * Before calling doChallenge, methods from this class can be invoked to enable the use of a particular button customization in a UI.
	 * </p>
	 * @see ButtonCustomization
	 */
	public enum ButtonType {
		SUBMIT, CONTINUE, NEXT, CANCEL, RESEND
	}
	
    /**
     * Returns a label type for which customizing can be done.
     * This type defines the different labels that can be customized.
     * @see LabelCustomization
     */
	public enum LabelType {
		INFO_HEADER, INFO_TEXT, INFO_LABEL, WHITELIST, WHY_INFO, WHY_INFO_TEXT, EXPANDABLE_INFO, EXPANDABLE_INFO_TEXT, SELECTION_LIST
	}
	
	/**
	 * Returns the value that the scaffold background should be set to in RGB format.
	 * @return a string that is a reference to the scaffold background as it will appear in the UI.
	 */
	public String getBackground() {
		return background;
	}
	
	/**
	 * Returns a reference to a ButtonCustomization object that contains the customization settings for the corresponding ButtonType parameter.
	 * If the ButtonCustomization object corresponding to the ButtonType parameter has not yet been created, a new ButtonCustomization object is created to be returned.
	 * @param buttonType the type of button to be customized.
	 * @return a reference to the ButtonCustomization object for the corresponding ButtonType.
	 * @throws InvalidInputException if the ButtonType parameter is null.
	 * @see ButtonCustomization
	 * @see ButtonType
	 */
	public ButtonCustomization getButtonCustomization(ButtonType buttonType) throws InvalidInputException {
		// Rejects a null key before the map is used, so null never becomes a key.
		checkNotNull(ChallengeUtil.decodeHeader(68, 10, 38), buttonType);
		
		ButtonCustomization customization = buttonCustomizations.get(buttonType);
		
		// Creates and stores on first request, so changes to the returned object persist in this
		// UiCustomization.
		if (customization == null) {
			customization = new ButtonCustomization();
			buttonCustomizations.put(buttonType, customization);
		}
		
		return customization;
	}
	
	/**
	 * Returns the position of the informative text provided in HTML Other.
	 * The options are as follows:
	 * 0 – the HTML will be displayed at top of dialog
	 * 1 – the HTML will be displayed below of webview
	 * @return an integer representing the position of the informative text provided in HTML Other.
	 */
	public int getInformationZoneIconPosition() {
		return informationZoneIconPosition;
	}
	
	/**
	 * Returns a reference to a LabelCustomization object that contains the customizations that have been set for the UI label text.
	 * If the LabelCustomization object has not yet been created, a new LabelCustomization object is created to be returned.
	 * @return a reference  to the LabelCustomization object.
	 * @see LabelCustomization
	 */
	public LabelCustomization getLabelCustomization() {
		// The cast holds because only LabelCustomization instances are put under this key.
		LabelCustomization customization = (LabelCustomization) customizations.get(LabelCustomization.class);
		
		if(customization == null) {
			customization = new LabelCustomization();
			customizations.put(LabelCustomization.class, customization);
		}

		return customization;
	}
	
	/**
	 * Returns a reference to a TextBoxCustomization object that contains the customizations that have been set for the UI text boxes, i.e. text fields.
	 * If the TextBoxCustomization object has not yet been created, a new TextBoxCustomization object is created to be returned.
	 * @return a reference to the TextBoxCustomization object.
	 * @see TextBoxCustomization
	 */
	public TextBoxCustomization getTextBoxCustomization() {
		TextBoxCustomization customization = (TextBoxCustomization) customizations.get(TextBoxCustomization.class);
		
		if(customization == null) {
			customization = new TextBoxCustomization();
			customizations.put(TextBoxCustomization.class, customization);
		}
	
		return customization;
	}
	
	/**
	 * Returns a reference to a ToolbarCustomization object that contains the customizations that have been set for the UI toolbar, i.e. bar across the top.
	 * If the ToolbarCustomization object has not yet been created, a new ToolbarCustomization object is created to be returned.
	 * @return a reference to the ToolbarCustomization object.
	 * @see ToolbarCustomization
	 */
	public ToolbarCustomization getToolbarCustomization() {
		ToolbarCustomization customization = (ToolbarCustomization) customizations.get(ToolbarCustomization.class);
		
		if(customization == null) {
			customization = new ToolbarCustomization();
			customizations.put(ToolbarCustomization.class, customization);
		}
	
		return customization;
	}

	/**
	 * Sets the value that the scaffold background should be set to in RGB format.
	 * @param background a string in format #RRGGBB that corresponds to the scaffold's background in the UI.
	 * @throws InvalidInputException if the background parameter is not in the desired format.
	 */
	public void setBackground(String background) throws InvalidInputException {
		Customization.checkColor(background);
		this.background = background;
	}
	
	/**
	 * Associates a ButtonCustomization object corresponding to a ButtonType parameter. 
	 * The ButtonCustomization object is added to a map to store the customizations that are set for buttons in the Challenge UI view.
	 * @param buttonCustomization the ButtonCustomization object that contains the customization settings for the corresponding ButtonType parameter.
	 * @param buttonType the type of button to be customized.
	 * @throws InvalidInputException if the ButtonType parameter is null.
	 * @see ButtonCustomization
	 * @see ButtonType
	 */
	public void setButtonCustomization(ButtonCustomization buttonCustomization, ButtonType buttonType) throws InvalidInputException {
		checkNotNull(ChallengeUtil.decodeHeader(0, 10, 60), buttonType);

		// The customization itself is not null-checked, so a null value can be stored; the next
		// getButtonCustomization then replaces it with a new one.
		buttonCustomizations.put(buttonType, buttonCustomization);
	}
	
	/**
	 * Sets the position of the informative text provided in HTML Other. The default is 0.
	 * The options are as follows:
	 * 0 – the HTML will be displayed at top of dialog
	 * 1 – the HTML will be displayed below of webview
	 * @param informationZoneIconPosition an integer, either  0 or 1, that sets the position of the HTML information text in the UI.
	 */
	public void setInformationZoneIconPosition(int informationZoneIconPosition) {
		this.informationZoneIconPosition = informationZoneIconPosition;
	}
	
	/**
	 * Associates a LabelCustomization object to be corresponding to all the labels in the UI. 
	 * The LabelCustomization object is added to a map to store the customizations that are set for labels in the Challenge UI view.
	 * @param labelCustomization labelCustomization the LabelCustomization object that contains the customization settings to be applied to the labels in the UI.
	 * @throws InvalidInputException if the labelCustomization parameter is null.
	 * @see LabelCustomization
	 */
	public void setLabelCustomization(LabelCustomization labelCustomization) throws InvalidInputException {
		checkNotNull(ChallengeUtil.decodeHeader(30, 18, 34), labelCustomization);
		// Replaces any object earlier returned by getLabelCustomization; later edits to that old
		// object no longer apply.
		customizations.put(LabelCustomization.class, labelCustomization);
	}
	
	/**
	 * Associates a TextBoxCustomization object to be corresponding to all the textboxes in the UI. 
	 * The TextBoxCustomization object is added to a map to store the customizations that are set for textboxes in the Challenge UI view.
	 * @param textBoxCustomization textBoxCustomization the textBoxCustomization object that contains the customization settings to be applied to the text boxes in the UI.
	 * @throws InvalidInputException if the textBoxCustomization parameter is null.
	 * @see TextBoxCustomization
	 */
	public void setTextBoxCustomization(TextBoxCustomization textBoxCustomization) throws InvalidInputException {
		checkNotNull(ChallengeUtil.decodeHeader(48, 20, 111), textBoxCustomization);
		customizations.put(TextBoxCustomization.class, textBoxCustomization);
	}
	
	/**
	 * Associates a ToolbarCustomization object to be corresponding to all the toolbar in the UI. 
	 * The ToolbarCustomization object is added to a map to store the customizations that are set for toolbar in the Challenge UI view.
	 * @param toolbarCustomization toolbarCustomization the toolbarCustomization object that contains the customization settings to be applied to the toolbar in the UI.
	 * @throws InvalidInputException if the toolbarCustomization parameter is null.
	 * @see ToolbarCustomization
	 */
	public void setToolbarCustomization(ToolbarCustomization toolbarCustomization) throws InvalidInputException {
		checkNotNull(ChallengeUtil.decodeHeader(10, 20, 101), toolbarCustomization);
		customizations.put(ToolbarCustomization.class, toolbarCustomization);
	}
	
	public final void checkNotNull(String message, Object parameter) throws InvalidInputException {
		if (parameter == null) {
			// The message is the given prefix with a fixed suffix appended.
			throw new InvalidInputException(TextUtil.newBuilder(message).
					append(ChallengeUtil.decodeHeader(78, 18, 126)).toString(), null);
		}
	}
}
