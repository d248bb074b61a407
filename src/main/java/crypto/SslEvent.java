/*
 * EventObject carrying an optional text message, which stays null until assigned.
 */
package crypto;

import java.util.EventObject;

public class SslEvent extends EventObject
{
    public String message = null;

    public SslEvent(Object source)
    {
        super(source);
    }
}
