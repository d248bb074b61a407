/*
 * Gathers static helpers for the challenge screens and their plumbing. They style labels, text
 * boxes, buttons and the toolbar from UiCustomization values, choose the challenge activity, parse
 * headers and glob patterns, look up addresses, copy streams into TextField sinks, run FormEncoder
 * conversions and make guarded cipher calls. The styling helpers parse or check each customization
 * value and apply it only when present and in range, so unset values leave the view as it was.
 * Label helpers use a per-type value first and fall back to heading values for INFO_HEADER and to
 * general values otherwise. Many short methods forward three numbers to xorDecode, which XORs a
 * slice of a source string with a derived key.
 */
package crypto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.alrovan.ipworks3ds.sdk.R;
import com.alrovan.ipworks3ds.sdk.core.ClientMultiSelectChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientOutOfBandChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientSingleSelectorChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientTextChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientWebChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.SDKToolbarLayout;
import com.alrovan.ipworks3ds.sdk.customization.ButtonCustomization;
import com.alrovan.ipworks3ds.sdk.customization.LabelCustomization;
import com.alrovan.ipworks3ds.sdk.customization.TextBoxCustomization;
import com.alrovan.ipworks3ds.sdk.customization.ToolbarCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility methods for different tasks.
 */
public class ChallengeUtil {
    /**
     * Returns the text before the first ':' (char 58), or the whole string when there is none.
     * Null, empty, or a leading space or tab gives "". Example: "tel:123" gives "tel" and "abc"
     * gives "abc".
     */
    public static String getScheme(String desc) {
        if (desc == null || desc.length() == 0 || isSpaceOrTab(desc.charAt(0))) {
            return "";
        }
        int p = desc.indexOf(58);
        return desc.substring(0, p == -1 ? desc.length() : p);
    }

    public static String getSchemeSpecificPart(String desc) {
        if (desc == null || desc.length() == 0 || isSpaceOrTab(desc.charAt(0))) {
            return desc.substring(0);
        }
        int schemeEstart = desc.indexOf("");
        if (schemeEstart != -1) {
            return desc.substring(schemeEstart + 2);
        }
        int p = desc.indexOf(58);
        return p == -1 ? "" : desc.substring(p + 1);
    }

    /**
     * Forwards to xorDecode with the arguments in the same order: offset, length, key.
     */
    public static String decodeXorString(int keyOffset, int length, int xorKey) {
        return xorDecode("", keyOffset, length, xorKey);
    }

    public static String decodeXorSegment(int keyOffset, int length, int xorKey) {
        return xorDecode("", keyOffset, length, xorKey);
    }

    // Reads `length` chars of src starting at keyOffset, XOR-ing each with a key derived from the arguments.
    public static String xorDecode(String src, int keyOffset, int length, int xorKey) {
        StringBuilder sb = new StringBuilder();

        // The key mixes all three numbers and is cut to 8 bits, and each step also XORs in the
        // index. Example with offset 2, length 3 and key 5: 5 ^ 3 ^ 2 = 4, so the three chars are
        // XORed with 4, 5 and 6 in turn.
        int key = (xorKey ^ length ^ keyOffset) & 0xFF;

        for (int i = 0; i < length; i++) {
            // Reads src from keyOffset through keyOffset + length - 1, so src must hold at least
            // keyOffset + length chars or charAt throws StringIndexOutOfBoundsException. A length
            // of 0 or less yields an empty string.
            sb.append((char) ((src.charAt(i + keyOffset)) ^ (key ^ (i & 0xFF))));
        }

        return sb.toString();
    }

    /**
     * Accepts only even-length strings made of 0-9, a-f and A-F, so "0aFF" passes and "abc" fails
     * on its length. The empty string passes, and null throws on length().
     */
    public static boolean isHexString(String value) {
        if (value.length() % 2 != 0) {
            return false;
        } else {
            for (int i = 0; i <
                    value.length(); ++i) {
                char c = value.charAt(i);
                if ((c < 'a' || c > 'f') && (c < 'A' || c > 'F') && (c < '0' || c > '9')) {
                    return false;
                }
            }

            return true;
        }
    }

    public static byte[] encryptAes(byte[] data, byte[] key) throws Exception {
        // While CipherSettings.providerSet is true, no cipher is built and ValidationException is
        // thrown instead. The same check opens encryptRc2 and decryptBytes.
        if (CipherSettings.providerSet) {
            throw new ValidationException(TripleFormatter.formatTripleSeventh(0, 67, 71));
        } else {
            SecretKeySpec keySpec = new SecretKeySpec(key, TripleFormatter.formatTripleSeventh(67, 3, 110));
            Cipher cipher = Cipher.getInstance(TripleFormatter.formatTripleSeventh(70, 3, 31));
            // Mode 1 is Cipher.ENCRYPT_MODE, and doFinal processes all of data in one call.
            cipher.init(1, keySpec);
            return cipher.doFinal(data);
        }
    }

    public static String joinIntsAsString(int first, int second, int third) {
        return xorDecode("",
                first, second, third);
    }

    /**
     * Whatever the parameter names say, xorDecode uses the second argument as the length and the
     * third as the key. The decodeText to decodeError helpers below forward the same way.
     */
    public static String decodeTitle(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeText(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeLabel(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeHeader(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeMessage(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeButton(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeStatus(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static String decodeError(int keyOffset, int type, int length) { return xorDecode("", keyOffset, type, length); }

    public static Integer parseColor(String rgbColor) {
        // Only strings starting with '#' are tried, so "red" gives null even though
        // Color.parseColor knows that name. Strings that fail to parse also give null, which
        // callers read as "leave unchanged".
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
        // Ordinals 1 to 5 of the resolved UI type pick the text, single-select, multi-select,
        // out-of-band or web challenge activity. Ordinal 0, or any other value, reaches the
        // default and throws SDKRuntimeException.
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
        // 0 and -1 mark the color and the size as not set. As a result, a color whose int value is
        // 0 is never forwarded.
        int colorPrimary = 0;
        int conditionalPadding = -1;
        // Values passed to the calling activity take precedence, and the theme is consulted only
        // for a value still unset. A null intent leaves both values unset.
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

        // Extras are added only when some source supplied them. The started screen then reads them
        // with the same 0 (Color.TRANSPARENT) and -1 defaults that applyToolbarStyle uses.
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
        // An odd-length input is ignored without error and nothing is written. Otherwise the
        // string's bytes go through Base64Utils.decodeWithMode with mode 8 and are written to
        // method.
        if (hexEncoded.length() % 2 != 0) {
            return;
        }
        method.writeBytes(Base64Utils.decodeWithMode(8, Base64Utils.toDefaultBytes(hexEncoded)));
    }

    public static boolean isUrlSafe(String string) {
        // Null and empty both count as safe because the loop never runs. Any char outside A-Z,
        // a-z, 0-9, '-' and '_' fails at once, so "a-b_1" passes and "a/b" or "a b" fails.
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
        // A size set for this label type wins. Only when it is null does INFO_HEADER fall back to
        // the heading size and every other type to the general text size, and the result is
        // unboxed to int on return.
        Integer fontSize = labelCustomization.getTextFontSize(type);
        if (fontSize == null) {
            fontSize = type == UiCustomization.LabelType.INFO_HEADER ? labelCustomization.getHeadingTextFontSize() : labelCustomization.getTextFontSize();
        }
        return fontSize;
    }

  public static void mapPut(Map map, Object key, Object value) {
    map.put(key, value);
  }

  public static String decodeTextA(int seed, int offset, int length) {
    return xorDecode("", seed, offset, length);
  }

  public static String decodeTextB(int seed, int offset, int length) {
    return xorDecode("", seed, offset, length);
  }

  public static String decodeTextC(int seed, int offset, int length) {
    return xorDecode("", seed, offset, length);
  }

  public static void waitMillis(Object target, int millis) {
    try {
      // Object.wait needs the caller to hold target's monitor, or IllegalMonitorStateException is
      // thrown, and a millis of 0 waits until notified. An interrupt ends the wait early and is
      // swallowed, and wait clears the thread's interrupt status when it throws.
      target.wait(millis);
    } catch (InterruptedException ignore) {
    }
  }

  // Splits CRLF-separated header lines, joining folded continuation lines,
  // and splits each line at the first colon outside quotes.
  public static void parseHeaders(java.util.Vector out, String data) {
    // out is emptied first, so it ends up holding only this call's headers. Null or empty data
    // leaves it empty.
    out.clear();
    if (data == null || data.length() == 0) {
      return;
    }
    int pos = 0;
    while (pos < data.length()) {
      String logical = "";
      // Gathers one logical header: a CRLF followed by a space or tab continues the same header,
      // and that CRLF is kept inside it. Example: "A: 1\r\n 2\r\nB: 3" gives "A: 1\r\n 2" and then
      // "B: 3".
      while (pos < data.length()) {
        int end = data.indexOf("\r\n", pos);
        if (end == -1) {
          end = data.length();
          logical = CoreUtil.newBuilder(logical).append(data.substring(pos)).toString();
          pos = end;
          break;
        }
        logical = CoreUtil.newBuilder(logical).append(data.substring(pos, end)).toString();
        pos = end + 2;
        if (pos == data.length() || !isSpaceOrTab(data.charAt(pos))) {
          break;
        }
        logical = CoreUtil.concat(logical, "\r\n");
      }
      // An empty logical line, such as a blank line between two CRLFs, is skipped.
      if (logical.length() == 0) {
        continue;
      }
      int colon = 0;
      boolean quoted = false;
      // Finds the first ':' that is not inside double quotes, so a quoted colon does not split the
      // line. A line without such a colon is dropped.
      for (; colon < logical.length(); colon++) {
        char ch = logical.charAt(colon);
        if (ch == '"') {
          quoted = !quoted;
        }
        if (ch == ':' && !quoted) {
          break;
        }
      }
      if (colon >= logical.length()) {
        continue;
      }
      String name = logical.substring(0, colon).trim();
      String value = logical.substring(colon + 1);
      int start = 0;
      // Leading spaces and tabs are stripped first, and trim then removes any other outer
      // whitespace, including folded CRLFs at either end.
      for (; start < value.length(); start++) {
        if (!isSpaceOrTab(value.charAt(start))) {
          break;
        }
      }
      value = value.substring(start).trim();
      // A line that begins with ':' has an empty name, and its value is added to the last header
      // through appendToken. That needs an earlier header in out, because Vector.lastElement
      // throws NoSuchElementException on an empty vector.
      if (name.length() == 0) {
        HeaderValueBuilder hvb = (HeaderValueBuilder) out.lastElement();
        hvb.appendToken(value);
      } else {
        out.addElement(new HeaderValueBuilder(name, value));
      }
    }
  }

  public static void applyLabelStyle(LabelCustomization lc, android.widget.TextView tv,
      UiCustomization.LabelType label) {
    // Each value comes from the per-type-then-fallback helpers. Alignment -1 tells applyTextStyle
    // to leave the view's alignment unchanged.
    applyTextStyle(tv, getLabelTextColor(lc, label), lc.getBackgroundColor(label),
        labelFontName(lc, label), getLabelFontSize(lc, label), -1,
        lc.getPadding(label));
  }

  public static long fileLength(String path) {
    // File.length returns 0 for a missing path, so this cannot tell an empty file from an absent
    // one; fileExists can.
    return new File(path).length();
  }

  public static boolean fileExists(String path) {
    return new File(path).exists();
  }

  public static byte[] encryptRc2(byte[] data, byte[] key, byte[] iv, int bits) throws Exception {
    if (CipherSettings.providerSet) throw new ValidationException(TripleFormatter.formatTripleFourth(0, 67, 113));

    SecretKeySpec keySpec = new SecretKeySpec(key, TripleFormatter.formatTripleFourth(67, 3, 17));
    Cipher cipher = Cipher.getInstance(TripleFormatter.formatTripleFourth(70, 20, 62));
    // bits is the RC2 effective key length in bits and iv is the initialization vector; the
    // parameter spec passes both to the cipher.
    RC2ParameterSpec param = new RC2ParameterSpec(bits, iv);
    cipher.init(Cipher.ENCRYPT_MODE, keySpec, param);
    return cipher.doFinal(data);
  }

  public static byte[] decryptBytes(byte[] data, byte[] key) throws Exception {
    if (CipherSettings.providerSet) throw new ValidationException(TripleFormatter.formatTripleSeventh(73, 67, 116));

    SecretKeySpec keySpec = new SecretKeySpec(key, TripleFormatter.formatTripleSeventh(140, 3, 11));
    Cipher cipher = Cipher.getInstance(TripleFormatter.formatTripleSeventh(143, 3, 81));
    // Follows the same check and flow as encryptAes but uses Cipher.DECRYPT_MODE. Failures from
    // init or doFinal reach the caller through the declared throws Exception.
    cipher.init(Cipher.DECRYPT_MODE, keySpec);
    return cipher.doFinal(data);
  }

  public static void loadFileContent(String path, TextField out) {
    // path must pass isUrlSafe, so any '/', '.' or space fails it with ValidationException code
    // 502. What reaches out is the path string itself, encoded by encodeToSink and appended to
    // out's content.
    if (!isUrlSafe(path)) {
      throw new ValidationException(502, IntFormatter2.formatIntsB(60, 38, 106));
    }
    encodeToSink(path, out);
  }

  public static HeaderValueBuilder findHeader(java.util.Vector list, String name) {
    // A null list gives null. Names are compared ignoring case and the first match in list order
    // wins, so a repeated header returns its earliest entry.
    if (list == null) {
      return null;
    }
    for (int i = 0; i < list.size(); i++) {
      HeaderValueBuilder hvb = (HeaderValueBuilder) list.elementAt(i);
      if (name.equalsIgnoreCase(hvb.name)) {
        return hvb;
      }
    }
    return null;
  }

  public static void applyTextBoxStyle(TextBoxCustomization tbc, android.widget.EditText edit) {
    if (tbc == null || edit == null) {
      return;
    }
    Integer border = parseColor(tbc.getBorderColor());
    int width = tbc.getBorderWidth();
    int radius = tbc.getCornerRadius();
    // A border is drawn when any of color, width or radius is set, with width and radius counting
    // as set at 0 or more. Missing parts default to width 2 and Color.DKGRAY. Example: width -1,
    // radius 8 and no color give a 2-pixel dark gray border with corners of 8.
    if (border != null || width >= 0 || radius >= 0) {
      if (width < 0) {
        width = 2;
      }
      Integer stroke = border;
      if (stroke == null) {
        stroke = Integer.valueOf(Color.DKGRAY);
      }
      GradientDrawable gd = new GradientDrawable();
      gd.setShape(GradientDrawable.RECTANGLE);
      gd.setStroke(width, stroke.intValue());
      if (radius >= 0) gd.setCornerRadius(radius);
      // The new drawable replaces the whole background, so any earlier background is lost.
      edit.setBackground(gd);
    }
    // Text styling passes no background, alignment -1 and no padding, so only the text color, font
    // and size can change.
    applyTextStyle(edit, tbc.getTextColor(), null, tbc.getTextFontName(),
        tbc.getTextFontSize(), -1, null);
  }

  public static void applyButtonStyle(ButtonCustomization bc, Button button) {
    if (bc == null || button == null) {
      return;
    }
    int radius = bc.getCornerRadius();
    // A radius of 0 or more rebuilds the background as a rounded rectangle. It keeps the old color
    // only when the old background was a ColorDrawable and uses Color.BLUE otherwise.
    if (radius >= 0) {
      Drawable original = button.getBackground();
      int color = Color.BLUE;
      if (original instanceof ColorDrawable) {
        color = ((ColorDrawable) original).getColor();
      }
      GradientDrawable gd = new GradientDrawable();
      gd.setShape(GradientDrawable.RECTANGLE);
      gd.setCornerRadius(radius);
      gd.setColor(color);
      button.setBackground(gd);
    }
    // Tinting runs after the shape swap so that it colors the new rounded shape. tintDrawable
    // sends a GradientDrawable to its color filter branch.
    Integer bgColor = parseColor(bc.getBackgroundColor());
    if (bgColor != null) {
      tintDrawable(button.getBackground(), bgColor, true);
    }
    Integer textColor = parseColor(bc.getTextColor());
    if (textColor != null) button.setTextColor(textColor.intValue());
    Typeface tf = loadTypeface(button.getContext(), bc.getTextFontName());
    if (tf != null) button.setTypeface(tf);
    // Font size and height are applied only when positive. This lets applyToolbarStyle set height
    // 0 so the button keeps its own height.
    int fontSize = bc.getTextFontSize();
    if (fontSize > 0) button.setTextSize(fontSize);
    int height = bc.getHeight();
    if (height > 0) button.setHeight(height);
  }

  public static void writeInt(TextField target, int count) {
    // Writes count random bytes from SslUtil.randomBytes to target.
    target.writeBytes(SslUtil.randomBytes(count));
  }

  public static String joinPath(String base, String suffix) {
    // A null or empty side returns the other side unchanged, and both null gives null.
    if (base == null || base.length() == 0) {
      return suffix;
    }
    if (suffix == null || suffix.length() == 0) {
      return base;
    }
    if (suffix.startsWith("") || suffix.startsWith("")) {
      return suffix;
    }
    String left = base.replaceAll("", "");
    String right = suffix.replaceAll("", "");
    if (!left.endsWith("")) {
      left = CoreUtil.concat(left, "");
    }
    String path = CoreUtil.concat(left, right);
    return path.replaceAll("", File.separator.replaceAll("", IntFormatter.formatTriple6(46, 4, 15)));
  }

  // Glob match supporting '*', '?', '[...]' sets and ranges, and '\' escapes.
  public static boolean matchWildcard(char[] text, int ti, char[] pattern, int pi, boolean ignoreCase) {
    // ti and pi walk the text and the pattern together. Running out of text is a mismatch unless
    // the current pattern char is '*'.
    while (pattern.length != pi) {
      if ((text.length == ti) && (pattern[pi] != '*')) {
        return false;
      }
      // A '*' matches any run, including none, by trying the rest of the pattern from each text
      // position in turn through recursion. Example: "a*c" against "abc" tries "c" at "bc", which
      // fails, then at "c", which matches. A trailing '*' matches everything left.
      if (pattern[pi] == '*') {
        pi++;
        if (pattern.length == pi) {
          return true;
        }
        while (true) {
          if (matchWildcard(text, ti, pattern, pi, ignoreCase)) {
            return true;
          }
          if (text.length == ti) {
            return false;
          }
          ti++;
        }
      } else if (pattern[pi] == '?') {
        // '?' consumes exactly one char; the check at the loop head has already rejected it at the
        // end of the text.
        pi++;
        ti++;
      } else if (pattern[pi] == '[') {
        // A set matches one char if that char is listed or falls in a range, and ranges work in
        // either order, so "[z-a]" acts like "[a-z]". Set comparisons are exact even when
        // ignoreCase is true.
        pi++;
        boolean charMatch = false;
        while (pattern[pi] != ']') {
          if (pattern.length == pi) {
            break;
          }
          if (pattern[pi] == text[ti]) {
            charMatch = true;
            break;
          }
          if (pattern[pi + 1] == '-') {
            pi += 2;
            if (pattern.length <= pi) {
              return false;
            }
            if ((pattern[pi - 2] <= text[ti]) && (pattern[pi] >= text[ti])) {
              charMatch = true;
              break;
            }
            if ((pattern[pi - 2] >= text[ti]) && (pattern[pi] <= text[ti])) {
              charMatch = true;
              break;
            }
          }
          pi++;
        }
        if (charMatch) {
          // After a match, the rest of the set up to ']' is skipped, and then one char of text is
          // consumed.
          while (pattern[pi] != ']') {
            if (pattern.length == pi) {
              pi--;
              break;
            }
            pi++;
          }
          pi++;
          ti++;
        } else {
          return false;
        }
      } else {
        // A backslash makes the next pattern char literal. A backslash at the very end of the
        // pattern fails the match.
        if (pattern[pi] == '\\') {
          pi++;
          if (pattern.length == pi) {
            return false;
          }
        }
        char expected = pattern[pi];
        char actual = text[ti];
        if (ignoreCase) {
          expected = Character.toUpperCase(expected);
          actual = Character.toUpperCase(actual);
        }
        if (expected == actual) {
          pi++;
          ti++;
        } else {
          return false;
        }
      }
    }

    // The pattern is used up, so the match holds only if all the text was consumed too; "ab"
    // against pattern "a" is false.
    return (text.length == ti);
  }

  public static void copyStream(java.io.InputStream in, TextField out) throws ValidationException {
    // Reads in 128 KiB chunks until read returns 0 or -1, handing each chunk and its count to
    // out.write. An IOException becomes ValidationException code 113, carrying
    // ValidationException.describe of the cause.
    byte[] buf = new byte[131072];
    try {
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, len);
      }
    } catch (IOException e) {
      throw new ValidationException(113,
          IntFormatter2.formatIntTriple2(292, 31, 109) + ValidationException.describe(e));
    }
  }

  public static InetAddress resolveAddress(String host, boolean v6) {
    InetAddress[] all;
    try {
      // Any lookup failure, including an unknown host, is wrapped in ValidationException.
      all = InetAddress.getAllByName(host);
    } catch (Exception e) {
      throw new ValidationException(e);
    }
    // Returns the first address of the requested family in resolver order: an Inet6Address when v6
    // is true, and any other address otherwise. If none matches, a ValidationException with code 0
    // names the host.
    for (int i = 0; i < all.length; i++) {
      if (v6 && (all[i] instanceof Inet6Address)) {
        return all[i];
      } else if (!v6 && !(all[i] instanceof Inet6Address)) {
        return all[i];
      }
    }

    throw new ValidationException(0,
        new StringBuilder().append(IntFormatter.formatTriple6(0, 23, 73))
            .append(v6 ? "" : "")
            .append(IntFormatter.formatTriple6(23, 23, 41))
            .append(host)
            .append("")
            .toString());
  }

  public static Object mapGet(Map map, Object key) {
    return map.get(key);
  }

  public static String labelFontName(LabelCustomization lc, UiCustomization.LabelType label) {
    // The per-type font name comes first. Only null falls back, to the heading font for
    // INFO_HEADER and the general font for other types; an empty string is kept as it is.
    String n = lc.getTextFontName(label);
    if (n == null) {
      if (label == UiCustomization.LabelType.INFO_HEADER) {
        n = lc.getHeadingTextFontName();
      } else {
        n = lc.getTextFontName();
      }
    }
    return n;
  }

  public static void writeBlock(StreamDigest hasher, byte[] block, int length, boolean includeAll, TextField target) {
    try {
      // With includeAll, the hash is finished over this block and the digest bytes are written to
      // target with hasher.count. Otherwise the block only feeds update2 and nothing is written; a
      // TlsException from either path becomes ValidationException.
      if (includeAll) {
        hasher.finish(block, 0, length);
        target.writeDigest(SslUtil.getDigestBytes(hasher), hasher.count);
      } else {
        hasher.update2(block, 0, length);
        if (block != null) {
          System.arraycopy(block, 0, block, 0, length);
        }
      }
    } catch (TlsException wrapped) {
      throw new ValidationException(wrapped);
    }
  }

	//obtains an iterator over the key set of the given map
	public static IteratorCursor keyIteratorOf(Map symbolMap) {
		//a Hashtable is cloned before its key set is taken
		if(symbolMap instanceof Hashtable){
			// The clone is a shallow copy, so keys added to or removed from the original table
			// later do not disturb this iteration. Other Map types are iterated live through their
			// own key set.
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
			// Intent values are applied first so the customization values below override them.
			// Color.TRANSPARENT and -1 mean the extra was not supplied.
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
		// When none exists, an empty UiCustomization is created on the shared ThreeDsSdk instance,
		// so later calls see the same object.
		if (sdkInstance.uiCustomization == null) {
			sdkInstance.uiCustomization = new UiCustomization();
		}

		UiCustomization uiCustomization = sdkInstance.uiCustomization;
		if (uiCustomization != null) {
	    	ToolbarCustomization toolbarCustomization = uiCustomization.getToolbarCustomization();
			if (toolbarCustomization != null) {
			// A null or empty header or button text leaves the toolbar's text unchanged. A text
			// color that parses applies to both the title and the cancel button.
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

			// Only positive font sizes are applied, and only to the title. A loaded typeface goes
			// to both the title and the cancel button.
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
				// Height 0 is written into the shared cancel customization before styling, so
				// applyButtonStyle skips setHeight and the toolbar button keeps its layout height.
				// The change stays on that object for later users.
				buttonCustomization.setHeight(0);

				ChallengeUtil.applyButtonStyle(buttonCustomization, SDKToolbarLayout.getCancelButton());
			}

			// Padding comes from the cancel button customization and must hold at least four
			// values, passed in index order 0 to 3.
			int[] padding = buttonCustomization != null ? buttonCustomization.getPadding() : null;
			if (padding != null) {
				toolbar.setCancelButtonPadding(padding[0], padding[1], padding[2], padding[3]);
			}
		}
	}

	public static String describeCode(int code) {
		// Codes 0 to 8 each map to a fixed decoded text, and any other code gives an empty string.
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
		// A null name returns null at once. Otherwise three sources are tried in order: app asset,
		// file path, then family name. Each failure is ignored and the next try runs, so an asset
		// wins when the same name exists as both asset and file.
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
		// Only ASCII letters and digits count; accented letters and other Unicode digits give
		// false.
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
			TextField output)
			throws ProtocolException {
		// Reads in 256 KiB chunks, handing each to output.appendFirst with its read count, and
		// stops at the first read of 0 or -1. An IOException becomes ProtocolException code 104.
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

		// e.getLocalizedMessage may be null, which string concatenation writes as "null". The
		// printed trace follows after a CRLF.
		return e.getLocalizedMessage() + "\r\n"
				+ textWriter.toString();
	}

	public static void showOverlayWarning(){
		// The security event is reported before the toast appears. Toast.makeText needs a thread
		// with a Looper, such as the main thread, and here uses the SDK's stored context.
		ThreeDsSdk.instance.notifySecurityEvent(3, 8);

		Context sdkContext = ThreeDsSdk.instance.context;
		Toast.makeText(sdkContext, sdkContext.getResources().getString(R.string.screen_overlay_detected), Toast.LENGTH_LONG).show();
	}

	public static ScanState wrapSource(KeyEntry source) {
		ScanState retval = new ScanState();
		// The deserialized block is appended with flag true to a fresh ScanState, which is
		// returned.
		retval.append(StreamCodec.deserializeBlock(source), true);

		return retval;
	}

	public static void transformInto(TextField sourceSink,
			int currentCodec,
			TextField outputSink) {

		// Codec 0 copies the source bytes and length straight into outputSink. Codecs 1 and 2
		// select FormEncoder formats 1 and 8, and any other codec throws ProtocolException code
		// 500.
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


		// The encoder runs in mode 1 over the whole source and its encodedData goes to
		// outputSink.assign. Unlike in processInto, errors from run propagate from here.
		FormEncoder enc = new FormEncoder(null, new Object());
		enc.setDecodedInput(sourceSink.toBytes(), 0, sourceSink.length());
		enc.format = codecArg;
		enc.run(1);
		outputSink.assign(enc.encodedData);
	}



	public static void processInto(byte[] source, int start, int len, int codecArg, TextField output) {
		FormEncoder enc = new FormEncoder(null, new Object());

		enc.setDecodedInput(source, start, len);
		enc.format = codecArg;

		// Errors thrown by run are swallowed, and output.append still receives whatever
		// encodedData holds, so output grows on every call.
		try {
			enc.run(1);
		} catch (ProtocolException e) {
		}
		output.append(enc.encodedData);
		
	}
	
	
	public static void encodeToSink(String text, TextField output) {
		byte[] buffer = ByteUtils.toBytes(text);
		// The text's bytes from ByteUtils.toBytes are encoded with format 14 and appended to
		// output.
		processInto(buffer, 0, buffer.length, 14, output);
	}

	public static void decodeInto(byte[] buffer, int numBytes,
			TextField output) {
		// Only the first numBytes of buffer are transcoded with mode 8. The result is compacted by
		// ByteUtils.compact before output.store receives it.
		byte[] received = ByteUtils.transcode(8, buffer, 0, numBytes, true);
		received = ByteUtils.compact(received);
		
		output.store(received);
	}

	/** The first numBytes of buffer Base64-encoded into output, replacing its content (decodeInto's other direction). */
	public static void encodeInto(byte[] buffer, int numBytes, TextField output) {
		// Arrays.copyOf truncates to numBytes, or pads with zero bytes when numBytes exceeds the
		// buffer length, before the standard Base64 encoder runs. A negative numBytes throws
		// NegativeArraySizeException.
		output.store(java.util.Base64.getEncoder().encode(java.util.Arrays.copyOf(buffer, numBytes)));
	}

	public static void inflateInto(byte[] buffer, int start, int numBytes,
			TextField output) {

		FormEncoder enc = new FormEncoder(null, new Object());
		// Line wrapping and padding are turned off and format 14 is used, then run(2) decodes the
		// slice and decodedData is appended to output.
		enc.lineWrap = false;
		enc.padOutput = false;
		enc.setEncodedInput(buffer, start, numBytes);

		enc.format = 14;
		
		enc.run(2);
		output.append(enc.decodedData);
	}

	public static void iterateChars(String text, StringVector tokens)  {
		Tokenizer st = new Tokenizer();
		// The Tokenizer's fields are set directly here. With an empty delimiter string the
		// max-char loop does not run, so maxDelimiter stays '\0'.
		st.currentPos = 0;
		st.savedPos = -1;
		st.pendingSkip = false;
		st.input = text;
		st.inputLength = st.input.length();
		st.delimiters = "";
		st.returnDelimiters = false;
		if (st.delimiters == null) {
			st.maxDelimiter = '\0';
		} else {
			//highest delimiter character
			char maxChar = '\0';
			for (int i = 0; i < st.delimiters.length(); i++) {
				char delimiter = st.delimiters.charAt(i);
				if (maxChar < delimiter) {
					maxChar = delimiter;
				}
			}
			st.maxDelimiter = maxChar;
		}
		st.quoteAware = false;

		// Each token is appended to tokens in order; tokens is not cleared first.
		while (st.hasMoreTokens()) {
			tokens.addItem(st.nextToken());
		}
	}

	public static void applyTextStyle(TextView textView, String textColor, String backgroundColor, String fontName, int textSize, int textAlignment, int[] padding) {
		// Every setting is optional. Colors must parse as '#' colors, the font must load, the size
		// must be positive and the alignment 0 or more; otherwise the view keeps its current
		// value.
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

		// setTextSize with one argument uses scaled pixels (sp).
		if (textSize > 0) {
			textView.setTextSize(textSize);
		}

		if (textAlignment >= 0) {
			textView.setTextAlignment(textAlignment);
		}

		// Padding needs exactly four values and is added to the view's current relative padding,
		// so repeated calls keep growing it. Example: start and end padding of 8 plus {4, 0, 4, 0}
		// give 12 on each side.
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
			// mutate gives this drawable its own state, so tinting does not change other drawables
			// that share the same resource.
			drawable = drawable.mutate();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (drawable instanceof RippleDrawable) {
					RippleDrawable rippleDrawable = (RippleDrawable) drawable;

					if (tintRipple) {
						ColorStateList colorStateList = ColorStateList.valueOf(color);
						rippleDrawable.setColor(colorStateList);
					}

					Drawable innerDrawable = null;
					// The inner drawable is layer 0 when any layer exists. With no layers, null is
					// passed and the recursive call does nothing.
					if (rippleDrawable.getNumberOfLayers() > 0) {
						innerDrawable = rippleDrawable.getDrawable(0);
					}

					// recursion using the ripple effect inner drawable
					tintDrawable(innerDrawable, color, false);
				} else if (drawable instanceof InsetDrawable) {
					InsetDrawable insetDrawable = (InsetDrawable) drawable;
					// An inset drawable is unwrapped and its inner drawable is tinted.
					tintDrawable(insetDrawable.getDrawable(), color, false);
				} else if (drawable instanceof ColorDrawable) {
					ColorDrawable colorDrawable = (ColorDrawable) drawable;
					colorDrawable.setTint(color);
					colorDrawable.setColor(color);
				} else {
					// Other drawables are recolored with SRC_IN, which keeps their alpha shape and
					// replaces their color.
					drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			} else if (drawable instanceof ColorDrawable) {
				// Below Lollipop only setColor and color filters are used.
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
		// Returns an empty string unless ByteUtils.isSet reports LogWriter.runtimeName as set;
		// otherwise the two texts go to TextFormatter.format.
		return !ByteUtils.isSet(LogWriter.runtimeName) ? "" : TextFormatter.format(0x80000001, left, right);
	}

    public static String formatTriple(int a, int b, int c) {
        // Forwards to Decoder.xorDecode, which belongs to another class, not to this class's
        // xorDecode.
        return Decoder.xorDecode(
            "",
            a, b,
            c);
    }

    public static String joinTriple(int x, int y, int z) {
        return Decoder.xorDecode(
            "",
            x,
            y, z);
    }

    public static String decode(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String decodeExtraName(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String decodeTextD(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    // Names the decoders call for xorDecode.
    public static String generateString(String src, int a, int b, int c) {
        return xorDecode(src, a, b, c);
    }

    public static String xor(String src, int a, int b, int c) {
        return xorDecode(src, a, b, c);
    }

    public static String decodeString(String src, int a, int b, int c) {
        return xorDecode(src, a, b, c);
    }
}
