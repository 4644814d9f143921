/*
 * Turns an output stream into parser input: bytes written here travel through a pipe to a
 * background thread that parses them as namespace-aware XML and feeds the events to the given
 * handler. The constructor starts the thread; close ends the input, waits for the thread and
 * rethrows any error it recorded.
 */
package de.garvovio.ebics.schema;

import de.garvovio.io.NoCloseInputStream;
import de.garvovio.util.LogUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class OutputParser extends FilterOutputStream {
  private static final String CLASSNAME = OutputParser.class.getName();
  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
  private final SAXParser parser;
  /**
   * Error from the parser thread, read by close once the thread has ended.
   */
  private IOException exception;
  Thread parserThread;

  public OutputParser(final DefaultHandler handler) throws IOException {
    super(new PipedOutputStream());
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setNamespaceAware(true);
    try {
      this.parser = f.newSAXParser();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    final PipedInputStream pis = new PipedInputStream((PipedOutputStream) out);
    Runnable r = new Runnable() {
      public void run() {
        try {
          parser.parse(new NoCloseInputStream(pis), handler);
        } catch (IOException e) {
          exception = e;
        } catch (Exception e) {
          // Other failures, such as SAXException, are wrapped so that close can throw them as an
          // IOException with the original as cause.
          exception = new IOException(e.getMessage());
          exception.initCause(e);
        }
        try {
          // Drains whatever the parser left unread, so writes into the pipe do not block on a full
          // buffer after parsing stopped early.
          byte[] buffer = new byte[4096];
          while (pis.read(buffer) > 0)
            ;
          pis.close();
        } catch (IOException ioe) {
          LogUtils.logp(LOGGER, Level.INFO, CLASSNAME, "run", "error", ioe);
        }
      }
    };
    this.parserThread = new Thread(r);
    parserThread.start();
  }

  public void close() throws IOException {
    try {
      super.out.close();
    } catch (IOException ioe) {
      if (exception == null) {
        exception = ioe;
      }
    }
    // Interrupts do not end the wait; the thread must be finished before the stored error is
    // checked.
    while (parserThread.isAlive()) {
      try {
        parserThread.join();
      } catch (InterruptedException ie) {
      }
    }
    if (exception != null)
      throw this.exception;
  }
}
