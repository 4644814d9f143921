/*
 * Holds the client-side state of a download transaction and writes the received order data to its
 * destination, recording any I/O failure instead of throwing it. copy chooses the sink from dest,
 * optionally tees the plain data into a log file, then lets EbicsLog wrap the stream before
 * copying. Callers check isError or throwLocalException afterwards.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.types.TransactionID;
import de.garvovio.io.Streams;
import de.garvovio.io.YOutputStream;
import de.garvovio.util.HexTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

public
class FetchTransferState extends TransferState{
    private final static long serialVersionUID = 1;
    private final static Logger LOGGER = Logger.getLogger(FetchTransferState.class.getName());

    final SecretKeySpec secret;
    Object dest; // fileName || File || OutputStream
    private boolean error=false;
    private IOException localError;

    FetchTransferState(TransactionID transactionID, int numSegments, Object dest, SecretKeySpec secret){
        super(transactionID, numSegments);
        // A File is kept as its absolute path string, so copy opens it through the String branch,
        // and a relative File is resolved at construction time.
        this.dest= dest instanceof File ? ((File)dest).getAbsolutePath() : dest;
        this.secret= secret;
        this.segmentNumber = 2;
    }
    public
    boolean isError(){return error;}
    public
    void setError(IOException reason){
        error= true;
        localError = reason;
    }
    public
    void throwLocalException() throws LocalIOException {
      // Only a failure recorded by setError is rethrown; otherwise the call does nothing.
      if (localError != null)
        throw new LocalIOException(localError);
    }
    void copy(InputStream in){
        try{
            OutputStream out;
            if(dest instanceof OutputStream)
              out= (OutputStream)dest;
            else if (dest instanceof String)
                out= new FileOutputStream((String)dest);
            else
                out= new FileOutputStream((File)dest);
            if (EbicsSession.logDir != null){
                try{
                    // The log file is named from the hex form of the transaction ID plus ".in".
                    File f = new File(EbicsSession.logDir, HexTool.toHex(transactionID.getValue())+".in");
                    out = new YOutputStream(out, new FileOutputStream(f));
                }catch(IOException ioe){
                    LOGGER.log(Level.WARNING, "Could not log plain order data", ioe);
                }
            }
            out= EbicsLog.wrapDataOutput(out);
            Streams.copy(in, out);
        }catch(IOException ioe){
            // Failures here, including failing to open dest, are stored rather than propagated.
            setError(ioe);
        }
    }

}
