/*
 * Serializable holder for an in-app's code, url and html. Equality and hashing use the code, and
 * fall back to the url only when the code is null. The html never takes part in equals, hashCode
 * or toString.
 */
package com.pushwoosh.inapp.i;

import java.io.Serializable;

public class a implements Serializable {
	// code
	private String a;
	// url
	private String b;
	private String c;

	public a(String code, String url, String html) {
		this.a = code;
		this.b = url;
		this.c = html;
	}

	public String b() {
		return c;
	}

	public String c() {
		return b;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		a other = (a) o;

		// For example, two objects with code "x" are equal even when their urls differ, and when
		// both codes are null their urls decide.
		return a != null ? a.equals(other.a) : other.a != null ? false : b == null ? other.b
				== null : b.equals(other.b);
	}

	@Override
	public int hashCode() {
		// Hashes code, and url only when code is null, leaving html out like equals.
		int result = a != null ? a.hashCode() : 0;
		result = 31 * result + (a == null && b != null ? b.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "HtmlData{" +
				"code='" + a + '\'' +
				", url='" + b + '\'' +
				'}';
	}
}
