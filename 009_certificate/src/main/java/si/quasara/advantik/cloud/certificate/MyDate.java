/*
 * Wraps a java.util.Date as a value that compares, hashes and prints by the wrapped instant. Its
 * JSON form is delegated to a serializer pair that writes and reads the plain Date. The String
 * constructor and toString share one static dd.MM.yyyy formatter and lock on it.
 */
package si.quasara.advantik.cloud.certificate;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import si.quasara.advantik.cloud.certificate.serialization.MyDateDeserializer;
import si.quasara.advantik.cloud.certificate.serialization.MyDateSerializer;

@JsonSerialize(using = MyDateSerializer.class)
@JsonDeserialize(using = MyDateDeserializer.class)
public class MyDate implements Serializable, Comparable<MyDate> {
	/**
	 * SimpleDateFormat keeps mutable parse state, so every use here synchronizes on this instance,
	 * and any outside user of this public field must do the same.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * These are built through the String constructor during class initialisation, so they must
	 * stay declared after DATE_FORMAT, which would otherwise still be null.
	 */
	public static final MyDate MIN = new MyDate("01.01.1900");
	public static final MyDate MAX = new MyDate("31.12.2100");

	protected Date javaDate;

	/**
	 * Captures the current instant, including the time of day, not just the date.
	 */
	public MyDate() {
		this(new Date());
	}

	public MyDate(Date javaDate) {
		this.javaDate = javaDate;
	}

	public MyDate(String date) {
		try {
			synchronized (DATE_FORMAT) {
				this.javaDate = DATE_FORMAT.parse(date);
			}
		} catch (ParseException e) {
			// Unparseable text surfaces as an unchecked IllegalArgumentException carrying the
			// input.
			throw new IllegalArgumentException("Cannot parse date " + date);
		}
	}

	public Date toJavaDate() {
		return javaDate;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MyDate other = (MyDate) o;

		// Compares full milliseconds, so two values on the same day but at different times are
		// unequal even though toString prints them identically.
		return javaDate.equals(other.javaDate);
	}

	@Override
	public int hashCode() {
		return javaDate.hashCode();
	}

	@Override
	public String toString() {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(javaDate);
		}
	}

	@Override
	public int compareTo(MyDate other) {
		return javaDate.compareTo(other.javaDate);
	}
}
