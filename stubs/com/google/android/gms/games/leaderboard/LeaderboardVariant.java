// Stand-in for a Play Games leaderboard variant (play-services-games is not served): the ranking of one collection
// over one time span, with the current player's place in it (none when the player has no score there).
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
	public static final int COLLECTION_PUBLIC = 0;
	public static final int COLLECTION_SOCIAL = 1;
	public static final int TIME_SPAN_DAILY = 0;
	public static final int TIME_SPAN_WEEKLY = 1;
	public static final int TIME_SPAN_ALL_TIME = 2;

	private final int collection;
	private final int timeSpan;
	private final long numScores;
	private final LeaderboardScore playerScore;

	LeaderboardVariant(int collection, int timeSpan, long numScores, LeaderboardScore playerScore) {
		this.collection = collection;
		this.timeSpan = timeSpan;
		this.numScores = numScores;
		this.playerScore = playerScore;
	}

	public int getCollection() { return collection; }
	public long getNumScores() { return numScores; }
	public long getPlayerRank() { return playerScore == null ? -1 : playerScore.getRank(); }
	public long getRawPlayerScore() { return playerScore == null ? -1 : playerScore.getRawScore(); }
	public int getTimeSpan() { return timeSpan; }
	public String getDisplayPlayerRank() { return playerScore == null ? null : playerScore.getDisplayRank(); }
	public String getDisplayPlayerScore() { return playerScore == null ? null : playerScore.getDisplayScore(); }
	public boolean hasPlayerInfo() { return playerScore != null; }
	public String getPlayerScoreTag() { return null; }
}
