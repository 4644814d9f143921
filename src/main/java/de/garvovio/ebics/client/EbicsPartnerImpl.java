/*
 * Keeps one partner's persistent order counter and turns it into four-character base-36 order IDs
 * from A000 to ZZZZ. nextOrderID advances the counter and formats the value just issued through
 * getLastOrderID. save writes the partner ID and counter in that order, and the stream constructor
 * reads them back. The needsSave flag marks state changed since the last save or load.
 */
package de.garvovio.ebics.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class EbicsPartnerImpl
  implements EbicsPartner
{
  private final EbicsBank bank;
  private final String partnerID;
  private int nextOrderNumber;

  /**
   * True for newly created partners, false right after loading or saving, and set again by any
   * counter change.
   */
  private transient boolean needsSave = true;

  public EbicsPartnerImpl(EbicsBank bank, ObjectInputStream ois)
      throws IOException
  {
    this.bank = bank;

    try
    {
      // Must read in the same order that save writes: the partner ID object first, then the
      // counter int.
      this.partnerID = (String) ois.readObject();
      this.nextOrderNumber = ois.readInt();
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new RuntimeException(cnfe);
    }

    this.needsSave = false;
  }

  public EbicsPartnerImpl(EbicsBank bank, String partnerID)
  {
    this.bank = bank;
    this.partnerID = partnerID;
    this.nextOrderNumber = 0;
  }

  public EbicsBank getBank()
  {
    return this.bank;
  }

  public String getPartnerID()
  {
    return this.partnerID;
  }

  public boolean needsSave()
  {
    return this.needsSave;
  }

  public Integer getNextOrderId()
  {
    return new Integer(this.nextOrderNumber);
  }
 

  public void setNextOrderId(Integer id)
  {
    // Throws NullPointerException on null; the value is stored unchecked and becomes the counter,
    // which is one past the last issued number.
    this.nextOrderNumber = id.intValue();
    this.needsSave = true;
  }
  
  public String getLastOrderID()
  {
    // The counter holds one more than the last issued number. Example: counter 1 gives 0, base 36
    // '0', padded to 'A000'; counter 0 means a wrap just happened and maps to 36^4 - 1, which is
    // 'ZZZZ'.
    int i = this.nextOrderNumber - 1;

    if (i < 0)
    {
      i = 46656 * 36 - 1; // Up to ZZZZ
    }

    String s = Integer.toString(i, 36).toUpperCase();

    // Values below 36^3 are padded to three digits and get an 'A' prefix. Larger values already
    // have four digits and start at 'B000', because nextOrderID skips from 36^3 to 11 * 36^3.
    if (s.length() < 4)
    {
      while (s.length() < 3)
      {
        s = '0' + s;
      }

      return 'A' + s;
    }

    return s;
  }

  /**
   * Gets next unique order ID in the range from A000 to ZZZZ 
   */
  public synchronized String nextOrderID(String orderType)
  {
    this.needsSave = true;

    this.nextOrderNumber++;

    // Example: counter 46655 returns AZZY; the next call reaches 46656, jumps to 513216 and
    // returns AZZZ; the call after that returns B000.
    if (this.nextOrderNumber >= 46656)
    {
      // numbers from 36 ^ 3 (46656) on have four base 36 digits

      if (this.nextOrderNumber >= 46656 * 36)
      {
        // past 'ZZZZ': wrap around

        this.nextOrderNumber = 0;
      }
      else if (this.nextOrderNumber < 46656 * 11)
      {
        // skip the range up to 'AZZZ', which the short numbers already
        // cover with their 'A' prefix

        this.nextOrderNumber = 46656 * 11;
      }
    }

    return this.getLastOrderID();
  }

  public synchronized void save(ObjectOutputStream oos) throws IOException
  {
    oos.writeObject(this.partnerID);
    oos.writeInt(this.nextOrderNumber);

    this.needsSave = false;
  }
}
