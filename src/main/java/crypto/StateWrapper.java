/*
 * Wraps one NameValuePair2 state object.
 */
package crypto;

public class StateWrapper implements Cloneable
{
	public NameValuePair2 state = null;

	public StateWrapper()
	{
		state = new NameValuePair2();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The copy wraps state.clone() instead of the same state reference.
		return new StateWrapper( (NameValuePair2 )state.clone() );
	}

	public StateWrapper(NameValuePair2 state)
	{
		this.state = state;
	}
}
