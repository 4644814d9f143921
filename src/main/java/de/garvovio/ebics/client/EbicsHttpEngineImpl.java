/*
 * Opens HTTPS connections for EBICS requests: getOutputStream opens and configures a connection
 * for a URL and returns the request body stream, and getInputStream then reads the response from
 * that same connection. Each connection gets two things: a socket factory that restricts TLS
 * versions and cipher suites, built from this instance's SSL context, and a hostname verifier,
 * which is either the static default or the CN check below. The static settings (SSL context,
 * verifier, timeouts) are shared by all instances, and the SSL context is copied into each
 * instance when it is created.
 */
package de.garvovio.ebics.client;

import de.garvovio.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

public class EbicsHttpEngineImpl implements EbicsHttpEngine
{
  private static final String
    CLASSNAME = EbicsHttpEngineImpl.class.getName();

  private static final Logger
    LOGGER = Logger.getLogger(CLASSNAME);

  private static SSLContext sslContext;

  private static HostnameVerifier defaultHostnameVerifier = null;

  /**
   * A negative value leaves the connection's own timeout untouched; zero or more is passed to
   * setConnectTimeout or setReadTimeout in milliseconds.
   */
  private static int defaultConnectTimout = -1;
  private static int defaultReadTimeout = -1;

  /**
   * Captured from the static context when the instance is created; sslSetupConnection builds its
   * sockets from this copy.
   */
  private SSLContext sessionSslContext = sslContext;

  private URLConnection connection;

  static
  {
    try
    {
      sslContext = SSLContext.getInstance("TLS");
      // Null key and trust managers make the JSSE provider use its defaults, so server
      // certificates are checked against the default trust store.
      sslContext.init(null, null, new SecureRandom());
      // Stops the JDK HTTP client from silently resending a POST after a failed connection, so a
      // request is not sent twice.
      System.setProperty("sun.net.http.retryPost", "false");
    }
    catch (GeneralSecurityException gse)
    {
      // A failure here aborts class initialization, so the class cannot be used at all.
      throw new RuntimeException(gse);
    }
  }

  /**
   * Sets the default hostname verifier class. Default is to try to
   * verify the hostname against the CN field of the HTTPs certificate.
   */
  public static void setDefaultHostnameVerifier(HostnameVerifier verifier)
  {
    defaultHostnameVerifier = verifier;
  }

  public InputStream getInputStream() throws IOException
  {
    LOGGER.entering("EbicsHttpEngineImpl", "getInputStream");

    // Only getOutputStream assigns the connection, so it must be called first; otherwise this
    // throws NullPointerException.
    InputStream toReturn = this.connection.getInputStream();

    LOGGER.exiting("EbicsHttpEngineImpl", "getInputStream");

    return toReturn;
  }

  public OutputStream getOutputStream(URL url) throws IOException
  {
    LOGGER.entering("EbicsHttpEngineImpl", "getOutputStream");

    // The URL must be https, because sslSetupConnection and logConnectionInfo cast to
    // HttpsURLConnection and throw ClassCastException otherwise.
    this.connection = this.connect(url);

    this.connection.setRequestProperty("Content-Type", "application/xml");

    // Must happen before getOutputStream below, which opens the connection, because the factory
    // and verifier are only used during the handshake.
    this.sslSetupConnection();

    this.connection.setDoOutput(true);
    this.connection.setDoInput(true);

    if (defaultConnectTimout >= 0)
    {
      this.connection.setConnectTimeout(defaultConnectTimout);
    }

    if (defaultReadTimeout >= 0)
    {
      this.connection.setReadTimeout(defaultReadTimeout);
    }

    // This call performs the connect and TLS handshake, so failures in either surface here as
    // IOException.
    OutputStream toReturn = this.connection.getOutputStream();

    // Only valid after the handshake; getCipherSuite throws IllegalStateException before the
    // connection is established.
    this.logConnectionInfo();

    LOGGER.exiting("EbicsHttpEngineImpl", "getOutputStream");

    return toReturn;
  }

  protected void logConnectionInfo()
  {
    LOGGER.config("SSL cipher is "+
        ((HttpsURLConnection) this.connection).getCipherSuite());
  }

  /**
   * Overridable hook for how the connection is opened; the result must still be an
   * HttpsURLConnection.
   */
  protected URLConnection connect(URL url) throws IOException
  {
    return url.openConnection();
  }

  public static void setSSLContext(SSLContext context)
  {
    // Engines already constructed keep the context they copied; only later instances see the new
    // one.
    sslContext = context;
  }

  /**
   * Sets an SSL context that is only used by this HttpEngine instance 
   */
  public void setSessionSSLContext(SSLContext context)
  {
    this.sessionSslContext = context;
  }

  public static SSLContext getSSLContext()
  {
    return sslContext;
  }

  public static int getDefaultConnectTimout()
  {
    return defaultConnectTimout;
  }

  public static void setDefaultConnectTimeout(int defaultConnectTimout)
  {
    EbicsHttpEngineImpl.defaultConnectTimout = defaultConnectTimout;
  }

  public static int getDefaultReadTimeout()
  {
    return defaultReadTimeout;
  }

  public static void setDefaultReadTimeout(int defaultReadTimeout)
  {
    EbicsHttpEngineImpl.defaultReadTimeout = defaultReadTimeout;
  }

  protected URLConnection getConnection()
  {
    return this.connection;
  }

  protected void sslSetupConnection()
  {
    LOGGER.entering("EbicsHttpEngine", "sslSetupConnection");
    
    HttpsURLConnection httpsUrlConnection =
        (HttpsURLConnection) this.connection;
  
    // Wraps the factory so every socket is limited to the allowed protocols and ciphers, using the
    // per-instance context rather than the static one.
    httpsUrlConnection.setSSLSocketFactory(
        new EbicsSSLSocketFactory(
            this.sessionSslContext.getSocketFactory()
        )
    );
  
    // The static verifier is used if set; otherwise a new CN-based verifier is created per
    // connection.
    httpsUrlConnection.setHostnameVerifier(
      (defaultHostnameVerifier != null ? defaultHostnameVerifier :
        new InternalHostnameVerifier())
    );

    LOGGER.exiting("EbicsHttpEngine", "sslSetupConnection");
  }

  /**
   * Accepts the server only if the first CN value in the subject of the leaf certificate equals
   * the requested hostname exactly, including case; subject alternative names and wildcards are
   * not consulted.
   */
  public static class InternalHostnameVerifier
    implements HostnameVerifier
  {
    public boolean verify(String hostname, SSLSession session)
    {
      Certificate[] certs;

      try
      {
        // Throws when the peer was not authenticated, which is treated as a failed check.
        certs = session.getPeerCertificates();
      }
      catch (SSLPeerUnverifiedException e)
      {
        LogUtils.logp(LOGGER, Level.WARNING, "HostnameVerifer",
          "verify", "no certificates", e);

        return false;
      }

      if (! (certs[0] instanceof X509Certificate))
      {
        LOGGER.warning("No X509 certificate");

        return false;
      }

      X509Certificate x509 = (X509Certificate) certs[0];

      X500Principal p = x509.getSubjectX500Principal();

      String certHostname = p.getName("RFC2253");

      // extract hostname

      int cnStart = certHostname.indexOf("CN=") + 3;

      // indexOf returns -1 when CN= is absent, and adding 3 turns that into 2, hence the test
      // against 3.
      if (cnStart < 3)
      {
        LOGGER.warning("CN= not found in "+ certHostname);

        return false;
      }

      // Example: the subject CN=ebics.bank.example,O=Bank gives cnStart 3 and commaIndex 21, so
      // the name is ebics.bank.example; without a comma the rest of the string is taken.
      int commaIndex = certHostname.indexOf(',', cnStart);

      if (commaIndex > 0)
      {
        certHostname = certHostname.substring(cnStart, commaIndex);
      }
      else
      {
        certHostname = certHostname.substring(cnStart);
      }

      certHostname = certHostname.trim();

      if (! certHostname.equals(hostname))
      {
        LOGGER.warning("Hostname differs "+ hostname +"!="+ certHostname);

        return false;
      }

      LOGGER.info("Verified "+ hostname);

      return true;
    }
  }
}
