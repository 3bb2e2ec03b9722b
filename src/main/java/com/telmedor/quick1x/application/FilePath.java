package com.telmedor.quick1x.application;

/**
 * The pages whose contents are loaded through RequestHandler, by the
 * name that each page sends.
 *
 */
public enum FilePath {
	NETWORKSELECT("networkselect"),
	AUTHDETAILS("authdetails"),
	CONFIGURE("configure"),
	CONNECT("connect"),
	VERIFYCONNECT("verifyconnect");

	private final String value;

	FilePath(String value) {
		this.value = value;
	}

	public static FilePath fromValue(String value) {
		for(FilePath p : values()) {
			if(p.value.equalsIgnoreCase(value)) {
				return p;
			}
		}
		throw new IllegalArgumentException(value);
	}
}
