/*
 * Event object that carries a numeric code and an optional message along with its source.
 */
package crypto;

import java.util.EventObject;

public class StatusEvent2 extends EventObject {
    public StatusEvent2(Object source) {
        super(source);
    }

    public int    code    = 0;
    public String message = null;
}
