/*
 * Leaderboard calls: submit a score, fetch a board's data through a PSGNHandler callback, or show
 * one board or all of them.
 */
package com.quabelia.psgn;

public interface Leaderboards {
	void submitScore(String leaderboardName, int score);
	void getLeaderboard(String leaderboardName, PSGNHandler handler);
	void showLeaderboard(String leaderboardName);
	void showAllLeaderboards();
}
