package crypto;

import java.util.regex.Matcher;

/**
 * Enumerates regular expression matches in sequence, using the capturing
 * groups to extract values of interest.
 *
 */
public class PatternScanner {
	public Matcher matcher;
	public int end;
	public boolean found;

	public PatternScanner(String inputText, Matcher m) {
		this.matcher = null;
		this.end = 0;
		this.found = false;
		this.matcher = m;
		if (this.matcher != null) {
			this.matcher.reset();
		}
		this.end = 0;
		// The first match is looked for at once, so found reflects it before any advance call.
		this.found = this.advance();
	}

	public boolean advance() {
		boolean rv = false;
		if (this.matcher != null) {
			rv = this.matcher.find();
			if (rv) {
				this.matcher.start();
				// end is updated only on a match, so after a failed find it keeps the previous
				// end.
				this.end = this.matcher.end();
			}
		}
		return rv;
	}

	public String group(int i) {
		return this.matcher.group(i);
	}
}
