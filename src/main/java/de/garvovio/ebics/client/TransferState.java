/*
 * Holds the position of a segmented transfer: its transaction ID, total segment count and the
 * 1-based number of the current segment, which starts at 1.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.types.SegmentNumber;
import de.garvovio.ebics.schema.types.TransactionID;

import java.io.Serializable;

public class TransferState implements Serializable {
	private static final long serialVersionUID = 1L;

	protected TransactionID transactionID;
	protected int numSegments;
	protected int segmentNumber;

	protected TransferState(TransactionID transactionID, int numSegments) {
		this.transactionID = transactionID;
		this.numSegments = numSegments;
		this.segmentNumber = 1;
	}

	public int getTotalNumberOfSegments() {
		return numSegments;
	}

	public int getCurrentSegmentNumber() {
		return segmentNumber;
	}

	public SegmentNumber getSegmentNumber() {
		// The flag marks the last segment, e.g. true for segment 3 of 3.
		return new SegmentNumber(segmentNumber, segmentNumber == numSegments);
	}
}
