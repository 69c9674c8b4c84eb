// Stand-in for the Play services client's API key (play-services-base only talks to the Play services app on a device).
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
