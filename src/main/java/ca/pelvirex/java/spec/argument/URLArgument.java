/*
 * Parses the argument's value as a java.net.URL, with helpers that split the URL's user-info into
 * a name and a password.
 */
package ca.pelvirex.java.spec.argument;

import java.net.MalformedURLException;
import java.net.URL;

public class URLArgument extends Argument {

	protected URLArgument() {
	}

	public URLArgument(String[] names, String description) {
		super(names, description, URL.class);
	}

	
	protected String getTypeName() {
		return URL.class.getName();
	}
	
	
	/**
	 * Malformed text surfaces here as MalformedURLException, but getValue wraps it in a
	 * RuntimeException.
	 */
	public URL getURLValue(ArgumentContext ctx) throws MalformedURLException, IllegalArgumentException {
		return new URL(this.getValueAsString(ctx));
	}

	public Object getValue(ArgumentContext ctx) {
		try {
			return getURLValue(ctx);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public URL getURLValue(ArgumentContext ctx, URL defaultVal) {
		if (isProvided(ctx)) {
			return (URL)getValue(ctx);
		}
		return defaultVal;
	}

	public String getUsername(ArgumentContext ctx) {
		URL url = (URL)getValue(ctx);
		if (url == null) return null;
		String uinfo = url.getUserInfo();
		if (uinfo == null) return null;
		// The user-info is split on ':', so "user:pw" gives "user", and user-info without a colon
		// is all name.
		String[] split = uinfo.split(":");
		if (split.length>0) {
			return split[0];
		}
		return null;
	}

	public String getPassword(ArgumentContext ctx) {
		URL url = (URL)getValue(ctx);
		if (url == null) return null;
		String uinfo = url.getUserInfo();
		if (uinfo == null) return null;
		String[] split = uinfo.split(":");
		// "user:" splits to one element because trailing empty strings are dropped, so the
		// password is null.
		if (split.length>1) {
			return split[1];
		}
		return null;
	}

}
