// Stand-in for the Play Games status codes (play-services-games is not served); the values are this stand-in's own.
package com.google.android.gms.games;

public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;

	// achievements, leaderboards, events, quests

	// saved games
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

	// real-time multiplayer

	// turn-based multiplayer
}
