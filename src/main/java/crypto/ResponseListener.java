/*
 * Declares one onEvent overload per event type, so a single listener handles all six kinds.
 */
package crypto;

import java.util.EventListener;

public interface ResponseListener extends EventListener {
   void onEvent(DataEvent event);

   void onEvent(CryptoEvent event);

   void onEvent(ByteEvent event);

   void onEvent(StatusEvent event);

   void onEvent(StatusEvent2 event);

   void onEvent(SslEvent event);
}
