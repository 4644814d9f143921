package de.garvovio.bcs.core;

import java.util.Date;
import java.util.TimeZone;

/**
 * A calendar day: the instant it starts, with the time zone in which it is a day.
 */
public class YYMMDD extends Date {
	private static final long serialVersionUID = 1L;
	private final TimeZone timeZone;

	public YYMMDD(long time, TimeZone timeZone) {
		super(time);
		this.timeZone = timeZone;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}
}
