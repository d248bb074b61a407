package crypto;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import com.alrovan.ipworks3ds.sdk.customization.ButtonCustomization;
import com.alrovan.ipworks3ds.sdk.customization.LabelCustomization;
import com.alrovan.ipworks3ds.sdk.customization.TextBoxCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChallengeUtil {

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
      target.wait(millis);
    } catch (InterruptedException ignore) {
    }
  }

  // Splits CRLF-separated header lines, joining folded continuation lines,
  // and splits each line at the first colon outside quotes.
  public static void parseHeaders(java.util.Vector out, String data) {
    out.clear();
    if (data == null || data.length() == 0) {
      return;
    }
    int pos = 0;
    while (pos < data.length()) {
      String logical = "";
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
      if (logical.length() == 0) {
        continue;
      }
      int colon = 0;
      boolean quoted = false;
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
      for (; start < value.length(); start++) {
        if (!isSpaceOrTab(value.charAt(start))) {
          break;
        }
      }
      value = value.substring(start).trim();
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
    applyTextStyle(tv, getLabelTextColor(lc, label), lc.getBackgroundColor(label),
        labelFontName(lc, label), getLabelFontSize(lc, label), -1,
        lc.getPadding(label));
  }

  public static long fileLength(String path) {
    return new File(path).length();
  }

  public static boolean fileExists(String path) {
    return new File(path).exists();
  }

  public static byte[] encryptRc2(byte[] data, byte[] key, byte[] iv, int bits) throws Exception {
    if (CipherSettings.providerSet) throw new ValidationException(TripleFormatter.formatTripleFourth(0, 67, 113));

    SecretKeySpec keySpec = new SecretKeySpec(key, TripleFormatter.formatTripleFourth(67, 3, 17));
    Cipher cipher = Cipher.getInstance(TripleFormatter.formatTripleFourth(70, 20, 62));
    RC2ParameterSpec param = new RC2ParameterSpec(bits, iv);
    cipher.init(Cipher.ENCRYPT_MODE, keySpec, param);
    return cipher.doFinal(data);
  }

  public static byte[] decryptBytes(byte[] data, byte[] key) throws Exception {
    if (CipherSettings.providerSet) throw new ValidationException(TripleFormatter.formatTripleSeventh(73, 67, 116));

    SecretKeySpec keySpec = new SecretKeySpec(key, TripleFormatter.formatTripleSeventh(140, 3, 11));
    Cipher cipher = Cipher.getInstance(TripleFormatter.formatTripleSeventh(143, 3, 81));
    cipher.init(Cipher.DECRYPT_MODE, keySpec);
    return cipher.doFinal(data);
  }

  public static void loadFileContent(String path, TextField out) {
    if (!isUrlSafe(path)) {
      throw new ValidationException(502, IntFormatter2.formatIntsB(60, 38, 106));
    }
    encodeToSink(path, out);
  }

  public static HeaderValueBuilder findHeader(java.util.Vector list, String name) {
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
      edit.setBackground(gd);
    }
    applyTextStyle(edit, tbc.getTextColor(), null, tbc.getTextFontName(),
        tbc.getTextFontSize(), -1, null);
  }

  public static void applyButtonStyle(ButtonCustomization bc, Button button) {
    if (bc == null || button == null) {
      return;
    }
    int radius = bc.getCornerRadius();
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
    Integer bgColor = parseColor(bc.getBackgroundColor());
    if (bgColor != null) {
      tintDrawable(button.getBackground(), bgColor, true);
    }
    Integer textColor = parseColor(bc.getTextColor());
    if (textColor != null) button.setTextColor(textColor.intValue());
    Typeface tf = loadTypeface(button.getContext(), bc.getTextFontName());
    if (tf != null) button.setTypeface(tf);
    int fontSize = bc.getTextFontSize();
    if (fontSize > 0) button.setTextSize(fontSize);
    int height = bc.getHeight();
    if (height > 0) button.setHeight(height);
  }

  public static void writeInt(TextField target, int count) {
    target.write(SslUtil.randomBytes(count));
  }

  public static String joinPath(String base, String suffix) {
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
    while (pattern.length != pi) {
      if ((text.length == ti) && (pattern[pi] != '*')) {
        return false;
      }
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
        pi++;
        ti++;
      } else if (pattern[pi] == '[') {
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

    return (text.length == ti);
  }

  public static void copyStream(java.io.InputStream in, TextField out) throws ValidationException {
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
      all = InetAddress.getAllByName(host);
    } catch (Exception e) {
      throw new ValidationException(e);
    }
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

}
