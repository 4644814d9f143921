/*
 * Carries the position and both byte values of a failed comparison; being unchecked, it passes out
 * of write methods declared to throw only IOException, and -1 on either side marks end of stream.
 */
package de.garvovio.io;

public class ComparisonFailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	public final long position;
	public final int inputByte, outputByte;

	public ComparisonFailedException(long position, int inputByte, int outputByte) {
		this.position = position;
		this.inputByte = inputByte;
		this.outputByte = outputByte;
	}
	
	@Override
	public String getMessage() {
		return "Write attempt for "+outputByte+" at position "+position+
			", was expecting "+inputByte+".";
	}

}
