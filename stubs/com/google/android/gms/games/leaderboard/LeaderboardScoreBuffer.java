// Stand-in for a page of Play Games leaderboard scores (play-services-games is not served). It remembers which
// ranking it was cut from and where, so that Leaderboards.loadMoreScores can page on from it.
package com.google.android.gms.games.leaderboard;

import java.util.Iterator;
import java.util.List;

public final class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {
	final String leaderboardId;
	final int timeSpan;
	final int collection;
	final int start;
	final List<LeaderboardScore> scores;

	LeaderboardScoreBuffer(String leaderboardId, int timeSpan, int collection, int start, List<LeaderboardScore> scores) {
		this.leaderboardId = leaderboardId;
		this.timeSpan = timeSpan;
		this.collection = collection;
		this.start = start;
		this.scores = scores;
	}

	/** Frees the page: a released buffer holds no scores. */
	public void release() {
		scores.clear();
	}

	@Override
	public Iterator<LeaderboardScore> iterator() {
		return scores.iterator();
	}
}
