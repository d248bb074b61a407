/*
 * A connection subclass that forwards its server authentication, failure and status callbacks to
 * the SecureProxyClient given at construction, adding no logic of its own.
 */
package crypto;

public final class SslListenerAdapter extends SslConnection
{
    public final SecureProxyClient recordLayer;
  
    public SslListenerAdapter(LogWriter logWriter, Object protocolSpec, SecureProxyClient transport) throws Exception
    {
        super(logWriter,protocolSpec);
        recordLayer=transport;
    }

    @Override
    public void handleServerAuth(byte[] cert, String subjectDn, String issuerDn, String serialNumber, boolean[] trusted)
    {
        // The trusted array is passed through as is, so whatever the client writes into it is what
        // the connection sees.
        recordLayer.handleServerAuth(cert,subjectDn,issuerDn,serialNumber,trusted);
    }

    @Override
    public void onFailure(ValidationException error, Object ssl2Error, Object alertDescription)
    {
        // Failures go to onSocketFailed with the three arguments in the same order.
        recordLayer.onSocketFailed(error,ssl2Error,alertDescription);
    }

    @Override
    public void fireSSLServerAuthentication(byte[] cert, String host, String servicesTrusted, String statusResponse, boolean[] trusted)
    {
        // Reuses handleServerAuth, so the host, trust and status values arrive in the subject,
        // issuer and serial parameters.
        recordLayer.handleServerAuth(cert,host,servicesTrusted,statusResponse,trusted);
    }

    @Override
    public void fireSSLStatus(String statusMessage)
    {
        recordLayer.fireSSLStatus(statusMessage);
    }
}
// End of SslListenerAdapter.java
