package crypto;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovan.ipworks3ds.sdk.R;
import com.alrovan.ipworks3ds.sdk.core.SDKToolbarLayout;
import com.alrovan.ipworks3ds.sdk.customization.ButtonCustomization;
import com.alrovan.ipworks3ds.sdk.customization.LabelCustomization;
import com.alrovan.ipworks3ds.sdk.customization.ToolbarCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * Utility methods for different tasks.
 */
public class ChallengeUtil {

	//obtains an iterator over the key set of the given map
	public static IteratorCursor keyIteratorOf(Map symbolMap) {
		//a Hashtable is cloned before its key set is taken
		if(symbolMap instanceof Hashtable){
			Hashtable ht = (Hashtable)symbolMap;
			symbolMap = (Map)ht.clone();
		}
		
		Collection keySet = symbolMap.keySet();
		return new IteratorCursor(keySet.iterator());
	}

	/**
	 * Applies the toolbar values found in the given intent and then the custom toolbar values, when present.
	 * Settings to be applied to the toolbar are:
	 *  - header text
	 *  - cancel/back button text
	 *  - background color
	 *  - text color
	 *  - text font size
	 *  - text typeface
	 *  - padding
	 *
	 * @param window         Window tree from where the toolbar view can be retrieved.
	 * @param defaultIntent  Intent where default toolbar values can be retrieved.
	 */
	public static void applyToolbarStyle(Window window, Intent defaultIntent) {
		View sdkToolbarView = window.findViewById(R.id.sdkToolbarView);
		if (sdkToolbarView == null) {
			return;
		}

		SDKToolbarLayout toolbar = (SDKToolbarLayout)sdkToolbarView;

		if (defaultIntent != null) {
			int intentBgColor = defaultIntent.getIntExtra(decodeExtraName(50, 12, 23), Color.TRANSPARENT);
			if (intentBgColor != Color.TRANSPARENT) {
				toolbar.setBackgroundColor(intentBgColor);
			}

			int intentNavbarHeight = defaultIntent.getIntExtra(decodeExtraName(62, 13, 5), -1);
			if (intentNavbarHeight != -1) {
				toolbar.setActionBarHeight(intentNavbarHeight);
			}
		}

		ThreeDsSdk sdkInstance = ThreeDsSdk.instance;
		if (sdkInstance.uiCustomization == null) {
			sdkInstance.uiCustomization = new UiCustomization();
		}

		UiCustomization uiCustomization = sdkInstance.uiCustomization;
		if (uiCustomization != null) {
	    	ToolbarCustomization toolbarCustomization = uiCustomization.getToolbarCustomization();
			if (toolbarCustomization != null) {
			String customHeaderText = toolbarCustomization.getHeaderText();
			if (!TextUtils.isEmpty(customHeaderText)) {
				toolbar.setTitle(customHeaderText);
			}

			String customButtonText = toolbarCustomization.getButtonText();
			if (!TextUtils.isEmpty(customButtonText)) {
				toolbar.setCancelButtonText(customButtonText);
			}

	    	//applies custom toolbar styling
			Integer customBgColor = parseColor(toolbarCustomization.getBackgroundColor());
			if (customBgColor != null) {
				toolbar.setBackgroundColor(customBgColor);
			}

			Integer customTextColor = parseColor(toolbarCustomization.getTextColor());
			if (customTextColor != null) {
				toolbar.setTitleTextColor(customTextColor);
				toolbar.setCancelButtonTextColor(customTextColor);
			}

			int customTextFontSize = toolbarCustomization.getTextFontSize();
			if (customTextFontSize > 0) {
				toolbar.setTitleFontSize(customTextFontSize);
			}

			Typeface customTypeface = loadTypeface(toolbar.getContext(), toolbarCustomization.getTextFontName());
			if (customTypeface != null) {
				toolbar.setTitleTypeface(customTypeface);
				toolbar.setCancelButtonTextTypeface(customTypeface);
			}
			}

			ButtonCustomization buttonCustomization = uiCustomization.getButtonCustomization(UiCustomization.ButtonType.CANCEL);
			if (buttonCustomization != null) {
				buttonCustomization.setHeight(0);

				ChallengeUtil.applyButtonStyle(buttonCustomization, SDKToolbarLayout.getCancelButton());
			}

			int[] padding = buttonCustomization != null ? buttonCustomization.getPadding() : null;
			if (padding != null) {
				toolbar.setCancelButtonPadding(padding[0], padding[1], padding[2], padding[3]);
			}
		}
	}

	public static String describeCode(int code) {
		switch (code) {
			case 0:
				return EncodedStrings.decode(0, 4, 23);
			case 1:
				return EncodedStrings.decode(4, 6, 16);
			case 2:
				return EncodedStrings.decode(10, 6, 35);
			case 3:
				return EncodedStrings.decode(16, 6, 92);
			case 4:
				return EncodedStrings.decode(22, 6, 30);
			case 5:
				return EncodedStrings.decode(28, 9, 14);
			case 6:
				return EncodedStrings.decode(37, 3, 23);
			case 7:
				return EncodedStrings.decode(40, 3, 18);
			case 8:
				return EncodedStrings.decode(43, 7, 98);
			default:
				return "";
		}
	}

	public static String decodeStringDefault(int offset, int length, int key) {
		return decodeString("",
				offset, length, key);
	}

	/**
	 * Tries to load a {@link Typeface} from a font file included in the app assets
	 * with the given file name, then from a font file at that path, then by family name.
	 *
	 * @param context  Context to access the app assets.
	 * @param fontName  The font file name.
	 */
	public static Typeface loadTypeface(Context context, String fontName) {
		if (fontName == null) {
			return null;
		}

		Typeface font = null;
		try {
			font = Typeface.createFromAsset(context.getAssets(), fontName);
		} catch (Exception e) {
		}

		if (font != null) {
			return font;
		}

		try {
			font = Typeface.createFromFile(fontName);
		} catch (Exception e) {
		}

		if (font != null) {
			return font;
		}

		try {
			font = Typeface.create(fontName, Typeface.NORMAL);
		} catch (Exception e) {
		}

		return font;
	}

	/**
	 * Determines whether a string value char is an alphanumeric char (A-Z, a-z, 0-9)
	 */
	public static boolean isAlphanumeric (char c) {
		return  ((c >= 'a') && (c <= 'z')) ||
				((c >= 'A') && (c <= 'Z')) ||
				((c >= '0') && (c <= '9'));
	}

	//tests for a space or a tab
	public static boolean isSpaceOrTab(char c) {
		return c == ' ' || c == '\t';
	}

	/**
	 Parses the given value, reporting a failure as a ProtocolException with code 101
	 */
	public static Section parseChecked(String encodingSpec) {
		try {
			return CryptoUtils.getCipherSpec(encodingSpec);
		} catch (TlsException e) {
			throw new ProtocolException(101, e.getMessage());
		}
	}

	public static void copyStreamInChunks(InputStream sourceStream,
			ByteBuffer output)
			throws ProtocolException {
		byte[] chunk = new byte[256*1024];
		try {

			for (;;) {
				int bytesRead = sourceStream.read(chunk);
				if (bytesRead<=0) return;
				output.appendFirst(chunk, bytesRead);
			}
			
		} catch (IOException e) {
			throw new ProtocolException(104, EncodedStrings.decode(154, 31, 50)+ProtocolException.describe(e));
		}
	}

	/**
	 * Extracts the stack trace from an exception and returns it as a String
	 * together with the exception's message.
	 *
	 * @param e  The exception.
	 */
	public static String getStackTraceText(Exception e) {
		StringWriter textWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(textWriter));

		return e.getLocalizedMessage() + "\r\n"
				+ textWriter.toString();
	}

	public static void showOverlayWarning(){
		ThreeDsSdk.instance.notifySecurityEvent(3, 8);

		Context sdkContext = ThreeDsSdk.instance.context;
		Toast.makeText(sdkContext, sdkContext.getResources().getString(R.string.screen_overlay_detected), Toast.LENGTH_LONG).show();
	}

	public static ScanState wrapSource(KeyEntry source) {
		ScanState retval = new ScanState();
		retval.append(StreamCodec.deserializeBlock(source), true);

		return retval;
	}

	public static void transformInto(ByteAccumulator sourceSink,
			int currentCodec,
			ByteAccumulator outputSink) {

		if (currentCodec==0) {
			//deep copy for no encoding
			outputSink.assignLimited(sourceSink.toBytes(), sourceSink.length());
			return;
		}

		int codecArg = -1;

		if (currentCodec==1) codecArg = 1;
		else if (currentCodec==2) codecArg = 8;

		if (codecArg==-1)
			throw new ProtocolException(500, EncodedStrings.decode(98, 28, 96));


		FormEncoder enc = new FormEncoder(null, new Object());
		enc.setDecodedInput(sourceSink.toBytes(), 0, sourceSink.length());
		enc.format = codecArg;
		enc.run(1);
		outputSink.assign(enc.encodedData);
	}



	public static void processInto(byte[] source, int start, int len, int codecArg, ByteBuffer output) {
		FormEncoder enc = new FormEncoder(null, new Object());

		enc.setDecodedInput(source, start, len);
		enc.format = codecArg;

		try {
			enc.run(1);
		} catch (ProtocolException e) {
		}
		output.append(enc.encodedData);
		
	}
	
	
	public static void encodeToSink(String text, ByteBuffer output) {
		byte[] buffer = ByteUtils.toBytes(text);
		processInto(buffer, 0, buffer.length, 14, output);
	}

	public static void decodeInto(byte[] buffer, int numBytes,
			ByteBuffer output) {
		byte[] received = ByteUtils.transcode(8, buffer, 0, numBytes, true);
		received = ByteUtils.compact(received);
		
		output.store(received);
	}

	public static void inflateInto(byte[] buffer, int start, int numBytes,
			ByteBuffer output) {

		FormEncoder enc = new FormEncoder(null, new Object());
		enc.lineWrap = false;
		enc.padOutput = false;
		enc.setEncodedInput(buffer, start, numBytes);

		enc.format = 14;
		
		try {
			enc.run(2);
		} catch (ProtocolException e) {
		}
		output.append(enc.decodedData);
	}

	public static void iterateChars(String text, StringVector tokens)  {
		Tokenizer st = new Tokenizer();
		st.currentPosition = 0;
		st.newPosition = -1;
		st.delimsChanged = false;
		st.input = text;
		st.maxPosition = st.input.length();
		st.delimiters = "";
		st.returnDelimiters = false;
		if (st.delimiters == null) {
			st.maxDelimChar = '\0';
		} else {
			//highest delimiter character
			char maxChar = '\0';
			for (int i = 0; i < st.delimiters.length(); i++) {
				char delimiter = st.delimiters.charAt(i);
				if (maxChar < delimiter) {
					maxChar = delimiter;
				}
			}
			st.maxDelimChar = maxChar;
		}
		st.hasSurrogates = false;

		while (st.hasMoreTokens()) {
			tokens.addItem(st.nextToken());
		}
	}

	public static void applyTextStyle(TextView textView, String textColor, String backgroundColor, String fontName, int textSize, int textAlignment, int[] padding) {
		Integer customTextColor = parseColor(textColor);
		if (customTextColor != null) {
			textView.setTextColor(customTextColor);
		}

		Integer customBackgroundColor = parseColor(backgroundColor);
		if (customBackgroundColor != null) {
			textView.setBackgroundColor(customBackgroundColor);
		}

		Typeface font = loadTypeface(textView.getContext(), fontName);
		if (font != null) {
			textView.setTypeface(font);
		}

		if (textSize > 0) {
			textView.setTextSize(textSize);
		}

		if (textAlignment >= 0) {
			textView.setTextAlignment(textAlignment);
		}

		if (padding != null && padding.length == 4) {
			textView.setPaddingRelative(textView.getPaddingStart() + padding[0],
					textView.getPaddingTop() + padding[1],
					textView.getPaddingEnd() + padding[2],
					textView.getPaddingBottom() + padding[3]);
		}
	}

	/**
	 * Tries to use the given values to apply the color to the drawable.
	 * In case the drawable is of type RippleDrawable, the tintRipple parameter decides whether the ripple color is set too;
	 * the inner drawable is always tinted.
	 *
	 */
	public static void tintDrawable(Drawable drawable, Integer color, boolean tintRipple) {
		if (drawable != null && color != null) {
			drawable = drawable.mutate();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (drawable instanceof RippleDrawable) {
					RippleDrawable rippleDrawable = (RippleDrawable) drawable;

					if (tintRipple) {
						ColorStateList colorStateList = ColorStateList.valueOf(color);
						rippleDrawable.setColor(colorStateList);
					}

					Drawable innerDrawable = null;
					if (rippleDrawable.getNumberOfLayers() > 0) {
						innerDrawable = rippleDrawable.getDrawable(0);
					}

					// recursion using the ripple effect inner drawable
					tintDrawable(innerDrawable, color, false);
				} else if (drawable instanceof InsetDrawable) {
					InsetDrawable insetDrawable = (InsetDrawable) drawable;
					tintDrawable(insetDrawable.getDrawable(), color, false);
				} else if (drawable instanceof ColorDrawable) {
					ColorDrawable colorDrawable = (ColorDrawable) drawable;
					colorDrawable.setTint(color);
					colorDrawable.setColor(color);
				} else {
					drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			} else if (drawable instanceof ColorDrawable) {
				ColorDrawable colorDrawable = (ColorDrawable) drawable;
				colorDrawable.setColor(color);
			} else {
				drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	public static String getLabelTextColor(LabelCustomization labelCustomization, UiCustomization.LabelType labelType) {
		// Get text color of this label type from its customization
		String textColor = labelCustomization.getTextColor(labelType);

		// If it is null, get it from the given parent text color
		if (textColor == null) {
			if (labelType == UiCustomization.LabelType.INFO_HEADER) {
				textColor = labelCustomization.getHeadingTextColor();
			} else {
				textColor = labelCustomization.getTextColor();
			}
		}
		return textColor;
	}

	public static String getPairText(String left, String right) {
		return !ByteUtils.isSet(LogWriter.runtimeName) ? "" : TextFormatter.format(0x80000001, left, right);
	}
}
