/*
 * Wraps a compiled java.util.regex Pattern, turning option bits into Pattern flags and handing
 * each match request to a PatternScanner.
 */
package crypto;

import java.util.regex.Pattern;

public class RegexPattern {
   public int flags;
   public Pattern pattern;

   public RegexPattern(String regex, int options) {
      this.flags = 0;
      this.pattern = null;
      this.flags = 0;
      // Option bit 1 gives DOTALL (32) and takes precedence over bit 2, MULTILINE (8); bit 4 adds
      // CASE_INSENSITIVE (2).
      if ((options & 1) == 1) {
         this.flags |= 32;
      } else if ((options & 2) == 2) {
         this.flags |= 8;
      }

      if ((options & 4) == 4) {
         this.flags |= 2;
      }

      this.pattern = Pattern.compile(regex, this.flags);
   }

   public PatternScanner matcher(String input) {
      return new PatternScanner(input, this.pattern.matcher(input));
   }
}
