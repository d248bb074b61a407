/*
 * Event carrying a numeric code, message and detail as public fields, unset on construction.
 */
package crypto;

import java.util.EventObject;

public class StatusEvent extends EventObject
{
  public int code = 0;
  public String message = null;
  public String detail = null;
  public StatusEvent(Object source)
  {
    super(source);
  }
}
