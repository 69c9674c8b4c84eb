// Stand-in for the Play Games status codes (play-services-games is not served); the values are this stand-in's own.
package com.google.android.gms.games;

public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;

	// achievements, leaderboards, events, quests
	public static final int STATUS_LEADERBOARD_NOT_FOUND = 3001;
	public static final int STATUS_QUEST_NOT_FOUND = 3002;
	public static final int STATUS_QUEST_NOT_OPEN = 3003;
	public static final int STATUS_MILESTONE_CLAIM_FAILED = 3004;

	// saved games
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

	// real-time multiplayer
	public static final int STATUS_ROOM_NOT_FOUND = 7000;
	public static final int STATUS_INVITATION_NOT_FOUND = 7001;
	public static final int STATUS_PARTICIPANT_NOT_CONNECTED = 7002;

	// turn-based multiplayer
	public static final int STATUS_MATCH_NOT_FOUND = 6000;
	public static final int STATUS_MATCH_INVALID_STATE = 6001;
}
