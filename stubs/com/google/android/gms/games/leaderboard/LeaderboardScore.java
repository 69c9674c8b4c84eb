// Stand-in for a Play Games leaderboard score (play-services-games is not served): a player's score, when it was
// submitted, and its rank in the ranking it was read from (0 while only stored).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public final class LeaderboardScore {
	private final long rank;
	private final long rawScore;
	private final long timestampMillis;
	private final Player scoreHolder;

	LeaderboardScore(long rank, long rawScore, long timestampMillis, Player scoreHolder) {
		this.rank = rank;
		this.rawScore = rawScore;
		this.timestampMillis = timestampMillis;
		this.scoreHolder = scoreHolder;
	}

	public long getRank() { return rank; }
	public long getRawScore() { return rawScore; }
	public long getTimestampMillis() { return timestampMillis; }
	public String getDisplayRank() { return String.valueOf(rank); }
	public String getDisplayScore() { return String.valueOf(rawScore); }
	public Player getScoreHolder() { return scoreHolder; }
	public String getScoreHolderDisplayName() { return scoreHolder.getDisplayName(); }
}
