// Stand-in for the Play Games screens' result codes (play-services-games is not served); the value is this stand-in's own.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
	public static final int RESULT_LEFT_ROOM = 10005;
}
