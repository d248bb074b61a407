/*
 * Tracks a stack of CipherParams with current as the top; when the stack is empty, state is kept
 * in emptyState instead.
 */
package crypto;

import java.util.Vector;

public class NodeStack {

	public Vector stack = new Vector();
	public CipherParams current = null;
	public int emptyState	= 0;
	
	public void pop() {
		if (stack.size() > 0) {
			stack.removeElementAt(stack.size() - 1);
			current = (stack.size() > 0) ? (CipherParams)stack.get(stack.size() - 1) : null;
			// Popping the last entry sets emptyState to 4, so getState then returns 4.
			if (current == null) emptyState = 4;
		}
	}

	public void push(int token) {
		// Tokens other than 0 and 1 are ignored.
		if (token != 0 && token!= 1)
			return;
		stack.add(new CipherParams(token));
		current = (CipherParams)stack.get(stack.size() - 1);
	}

	public int getState() {
		if (current == null)
			return emptyState;
		return current.stride;
	}

    /** Return <CODE>true</CODE> if a node is open. */
	public boolean hasOpen() {
		return (current != null);
	}

    /**
     * Needs an open node; with none, current is null and this throws a NullPointerException.
     */
    public void incrementCount() {
        current.offset++;
    }

	public void setState(int state) {
		if (current != null)
			current.stride = state;
		else
			emptyState = state;
	}

}
