/*
 * Walks a token list by index, and a null list counts as having no tokens.
 */
package crypto;

import java.util.Vector;

public class StringTokenCursor {

    public Vector<String> tokens = null;
    public int position = 0;
    
    public boolean hasMore() { 
        return tokens != null && position < tokens.size(); 
    }
}
