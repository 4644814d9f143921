/*
 * Wraps another SSLSocketFactory so that every socket it creates is limited to TLS 1.3 and 1.2 and
 * to a fixed set of GCM cipher suites. The constructor intersects the allowed suites with those
 * the wrapped factory supports, keeping that factory's order, and fails if none remain. Every
 * createSocket variant delegates creation and then passes the socket through prepare. prepare
 * enables whichever allowed protocols the socket supports, plus the filtered suites.
 */
package de.garvovio.ebics.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class EbicsSSLSocketFactory
  extends SSLSocketFactory
{
  /**
   * Names must match the standard JSSE suite names exactly; entries the wrapped factory does not
   * support are ignored.
   */
  private static final Set<String>
    ALLOWED_CIPHERS = new HashSet<String>();

  /**
   * Listed in preference order, which enabledProtocols keeps.
   */
  private static final String[]
    ALLOWED_PROTOCOLS = new String[] {"TLSv1.3", "TLSv1.2"};

  // forward secrecy and authenticated encryption only
  static {
    ALLOWED_CIPHERS.add("TLS_AES_256_GCM_SHA384");
    ALLOWED_CIPHERS.add("TLS_AES_128_GCM_SHA256");
    ALLOWED_CIPHERS.add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
    ALLOWED_CIPHERS.add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
    ALLOWED_CIPHERS.add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
    ALLOWED_CIPHERS.add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
    ALLOWED_CIPHERS.add("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
    ALLOWED_CIPHERS.add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
  }

  private final SSLSocketFactory factory;
  private String[] defaultCipherSuites;

  public EbicsSSLSocketFactory(SSLSocketFactory factory)
  {
    this.factory = factory;
    String[] supportedCiphers = this.factory.getSupportedCipherSuites();

    List<String> myCiphers = new LinkedList<String>();
    
    for (int i = 0; i < supportedCiphers.length; i++)
    {
      if (ALLOWED_CIPHERS.contains(supportedCiphers[i]))
      {
        myCiphers.add(supportedCiphers[i]);
      }
    }

    this.defaultCipherSuites = new String[myCiphers.size()];

    // Checked before the copy so that a context with no allowed suite is rejected at construction
    // rather than at handshake time.
    if (this.defaultCipherSuites.length == 0)
    {
      throw new RuntimeException("No allowed cipher suite found");
    }

    myCiphers.toArray(this.defaultCipherSuites);
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port,
    boolean autoClose) throws IOException
  {
    return this.prepare(this.factory.createSocket(
      socket, host, port, autoClose));
  }

  @Override
  public String[] getDefaultCipherSuites()
  {
    // Reports the wrapped factory's defaults; the filtered list is applied only to sockets passed
    // through prepare.
    return this.factory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    return this.factory.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(InetAddress address, int port,
    InetAddress localAddress, int localPort) throws IOException
  {
    return this.prepare(this.factory.createSocket(
      address, port, localAddress, localPort));
  }

  @Override
  public Socket createSocket(InetAddress address, int port)
    throws IOException
  {
    return this.prepare(this.factory.createSocket(address, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress,
    int localPort) throws IOException, UnknownHostException
  {
    return this.prepare(this.factory.createSocket(
      host, port, localAddress, localPort));
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException,
    UnknownHostException
  {
    return this.prepare(this.factory.createSocket(host, port));
  }

  private Socket prepare(Socket s)
  {
    // Assumes the wrapped factory returns SSLSocket instances; anything else throws
    // ClassCastException.
    SSLSocket ssl = (SSLSocket) s;

    // Protocols are computed per socket because support is queried from the socket itself; if
    // neither allowed version is supported, no protocol is enabled.
    ssl.setEnabledProtocols(enabledProtocols(ssl));
    ssl.setEnabledCipherSuites(this.defaultCipherSuites);

    return ssl;
  }

  private static String[] enabledProtocols(SSLSocket ssl)
  {
    Set<String> supported =
      new HashSet<String>(Arrays.asList(ssl.getSupportedProtocols()));

    List<String> protocols = new LinkedList<String>();

    for (int i = 0; i < ALLOWED_PROTOCOLS.length; i++)
    {
      if (supported.contains(ALLOWED_PROTOCOLS[i]))
      {
        protocols.add(ALLOWED_PROTOCOLS[i]);
      }
    }

    return protocols.toArray(new String[protocols.size()]);
  }

  @Override
  public Socket createSocket() throws IOException
  {
    // Unconnected socket; the settings applied now take effect when it is later connected and
    // performs its handshake.
    return this.prepare(this.factory.createSocket());
  }
}
