package crypto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;

import com.alrovan.ipworks3ds.sdk.R;
import com.alrovan.ipworks3ds.sdk.core.ClientMultiSelectChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientOutOfBandChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientSingleSelectorChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientTextChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientWebChallengeListener;
import com.alrovan.ipworks3ds.sdk.customization.LabelCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

public class ChallengeUtil {

    public static String decodeTitle(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeText(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeLabel(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeHeader(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeMessage(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeButton(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeStatus(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeError(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static Integer parseColor(String rgbColor) {
        if (rgbColor == null || rgbColor.length() <= 0 || rgbColor.charAt(0) != '#') return null;
        try {
            return Color.parseColor(rgbColor);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decodeIntentKey(int i, int i1, int i2) { return xorDecode("", i, i1, i2); }

    // Chooses the challenge screen for the current UI type and hands the theme color and action bar size on to it.
    public static Intent createChallengeIntent(Activity act) {
        Intent intent;
        switch (ChallengeTransaction.resolveUiType().ordinal()) {
            case 1:
                intent = new Intent(act, ClientTextChallengeListener.class);
                break;
            case 2:
                intent = new Intent(act, ClientSingleSelectorChallengeListener.class);
                break;
            case 3:
                intent = new Intent(act, ClientMultiSelectChallengeListener.class);
                break;
            case 4:
                intent = new Intent(act, ClientOutOfBandChallengeListener.class);
                break;
            case 5:
                intent = new Intent(act, ClientWebChallengeListener.class);
                break;
            default:
                throw new SDKRuntimeException(xorDecode("", 0, 18, 108));
        }

        TypedValue typedColorPrimary = new TypedValue();
        TypedValue typedConditionalPadding = new TypedValue();

        Intent actIntent = act.getIntent();
        int colorPrimary = 0;
        int conditionalPadding = -1;
        if (actIntent != null) {
            colorPrimary = actIntent.getIntExtra(decodeIntentKey(0, 12, 127), 0);
            conditionalPadding = actIntent.getIntExtra(decodeIntentKey(12, 13, 67), -1);
        }

        if (colorPrimary == 0 && act.getTheme().resolveAttribute(R.attr.colorPrimary, typedColorPrimary, true)) {
            colorPrimary = typedColorPrimary.data;
        }
        if (conditionalPadding == -1 && act.getTheme().resolveAttribute(R.attr.actionBarSize, typedConditionalPadding, true)) {
            conditionalPadding = typedConditionalPadding.data;
        }

        if (colorPrimary != 0) {
            intent.putExtra(decodeIntentKey(25, 12, 122), colorPrimary);
        }
        if (conditionalPadding != -1) {
            intent.putExtra(decodeIntentKey(37, 13, 84), conditionalPadding);
        }

        return intent;
    }

    public static long currentTimeMillis() { return System.currentTimeMillis(); }

    public static void writeHexPayload(String hexEncoded, TextField method) {
        if (hexEncoded.length() % 2 != 0) {
            return;
        }
        method.write(Base64Utils.decodeWithMode(8, Base64Utils.toDefaultBytes(hexEncoded)));
    }

    public static boolean isUrlSafe(String string) {
        int length = string == null ? 0 : string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            boolean isUrlSafe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '-' || c == '_');
            if (!isUrlSafe) {
                return false;
            }
        }
        return true;
    }

    public static int getLabelFontSize(LabelCustomization labelCustomization, UiCustomization.LabelType type) {
        Integer fontSize = labelCustomization.getTextFontSize(type);
        if (fontSize == null) {
            fontSize = type == UiCustomization.LabelType.INFO_HEADER ? labelCustomization.getHeadingTextFontSize() : labelCustomization.getTextFontSize();
        }
        return fontSize;
    }
}
