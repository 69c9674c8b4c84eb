// Stand-in for the Play Games leaderboard record (play-services-games is not served): a leaderboard the game's console
// defined, with its variants as the current player sees them. It has no icon.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Game;

import java.util.List;

public final class Leaderboard {
	public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
	public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

	private final String leaderboardId;
	private final String displayName;
	private final int scoreOrder;
	private final Game game;
	private final List<LeaderboardVariant> variants;

	Leaderboard(String leaderboardId, String displayName, int scoreOrder, Game game, List<LeaderboardVariant> variants) {
		this.leaderboardId = leaderboardId;
		this.displayName = displayName;
		this.scoreOrder = scoreOrder;
		this.game = game;
		this.variants = variants;
	}

	public int getScoreOrder() { return scoreOrder; }
	public String getDisplayName() { return displayName; }
	public Game getGame() { return game; }
	public Uri getIconImageUri() { return null; }
	public String getIconImageUrl() { return null; }
	public String getLeaderboardId() { return leaderboardId; }
	public List<LeaderboardVariant> getVariants() { return variants; }
}
