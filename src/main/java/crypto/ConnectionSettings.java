/*
 * Holds the settings for one connection. Each setter refuses changes with code 211 while locked is
 * set. Setting the username or password rebuilds token from both values. setToken stores its value
 * directly, so a later change to the username or password overwrites it. equals compares every
 * setting except locked.
 */
package crypto;

public class ConnectionSettings extends AeadBase
{

	public boolean locked = false;

	public String token = "";

	public String server = "";

	public String password = "";

	public int port = 0;

	public int protocol = 0;

	public String username = "";

	public boolean secure = false;

	public String label = "";

	public String comment = "";

	public boolean verifyHost = true;

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( !(obj instanceof ConnectionSettings) )
			return false;

		ConnectionSettings conn = (ConnectionSettings)obj;

		// The locked flag is left out, so a locked and an unlocked copy can still be equal.
		return token.equals( conn.token ) && //  
				server.equals( conn.server ) && //  
				password.equals( conn.password ) && //  
				username.equals( conn.username ) && //
				label.equals( conn.label ) && //
				comment.equals( conn.comment ) && //
				secure == conn.secure && port == conn.port && protocol == conn.protocol && //
				verifyHost == conn.verifyHost;
	}

	public void setUsername( String str )
	{
		if( locked )
			throw new ProtocolException( 211, //
					IntFormatter3.formatIntTripleCopy( 0xe9, 0x2c, 0x2b ) );

		// Null becomes the empty string, so equals and computeToken never see null fields.
		username = str == null ? "" : str;
		computeToken();
	}

	public void setToken( String str ) throws ProtocolException
	{
		if( locked )
			throw new ProtocolException( 211, //
					IntFormatter3.formatIntTripleCopy( 0x00, 0x35, 0x25 ) );

		token = str == null ? "" : str;
	}

	public void setServer( String str )
	{
		if( locked )
			throw new ProtocolException( 211, //
					IntFormatter3.formatIntTripleCopy( 0x35, 0x2c, 0x53 ) );

		server = str == null ? "" : str;
	}

	public void setPassword( String str )
	{
		if( locked )
			throw new ProtocolException( 211, //
					IntFormatter3.formatIntTripleCopy( 0x61, 0x30, 0x20 ) );

		password = str == null ? "" : str;
		computeToken();
	}

	public void setProtocol( int prot )
	{
		if( locked )
			throw new ProtocolException( 211, //
					IntFormatter3.formatIntTripleCopy( 0xbd, 0x2c, 0x5d ) );

		protocol = prot;
		// A default port is filled in only while the port is still 0. Protocol 1 gets 0x50 (80),
		// and any other nonzero protocol gets 0x438 (1080). Protocol 0 leaves the port unchanged.
		if( port == 0 && prot != 0 )
			port = prot == 1 ? 0x50 : 0x438;
	}

	public void setPort( int prt )
	{
		if( locked )
			throw new ProtocolException( 211, //
					IntFormatter3.formatIntTripleCopy( 0x91, 0x2c, 0x2f ) );

		port = prt;
	}

	public final void computeToken()
	{
		// When both credentials are empty, token is cleared instead of encoding a lone ":".
		if( username.length() == 0 && password.length() == 0 )
			token = "";
		else
		{
			FormEncoder wr = new FormEncoder( null, new Object() );
			wr.mode = 1;
			wr.maxLength = 0xffff;
			// For example, username "a" and password "b" are encoded from the bytes of "a:b".
			String cred = username + ":" + password;
			byte[] bytCred = Base64Utils.nullToEmpty( cred.getBytes() );
			wr.write( bytCred, 0, bytCred.length );
			try
			{
				// A ProtocolException from flush is swallowed, and token is still built from
				// whatever output holds.
				wr.flush( 2 );
			}
			catch( ProtocolException e )
			{
			}
			token = Base64Utils.newStringDefault( wr.output );
		}
	}

	public void setSecure( boolean value )
	{
		// This check runs before the lock check, so enabling secure with a non-empty runtimeName
		// fails with 702 even when locked.
		if( value )
			if( !Base64Utils.isEmpty( LogWriter.runtimeName ) )
				throw new ProtocolException( 702, IntFormatter3
						.formatIntTripleCopy( 0x115, 0x47, 0x7b ) ); //

		if( locked )
			throw new ProtocolException( 0xd3, IntFormatter3.formatIntTripleCopy( 0x15c, 0x32, 0xc ) );

		secure = value;
	}
}
