/*
 * Groups an auth request with name and value text buffers.
 */
package crypto;

public class RecordHeader
{
    public AuthRequest header=new AuthRequest();
    public TextField nameBuf=new TextField();
    public TextField valueBuf=new TextField();
}
// End of RecordHeader.java
