// Stand-in for the Play Games leaderboards API and service (play-services-games is not served). The game's console
// defines each leaderboard and its score order (define); the service keeps the scores submitted to it in memory and
// ranks, for a time span (the last day, the last week, all time), each player's best score within it; equal scores
// share a rank. The public collection holds every player; the social one holds the player and the player's friends,
// and as players have no friends here, only the player. A loaded page holds at most maxResults scores: the top ones,
// or those around the player (the top ones while the player has no score); loadMoreScores gives the page after the
// buffer it is given (page direction 0) or the one before it (any other direction).
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Submitted scores live only in memory, and every load ranks all of them again. Each load method
 * ignores its forceReload argument. In the Play Games service, forceReload set to true bypasses
 * cached data and loads from the server.
 */
public final class Leaderboards {
	public static final class LeaderboardMetadataResult implements Result {
		private final Status status;
		private final List<Leaderboard> leaderboards;

		LeaderboardMetadataResult(Status status, List<Leaderboard> leaderboards) {
			this.status = status;
			this.leaderboards = leaderboards;
		}

		public Status getStatus() { return status; }
		public List<Leaderboard> getLeaderboards() { return leaderboards; }
	}

	public static final class LoadScoresResult implements Result {
		private final Status status;
		private final Leaderboard leaderboard;
		private final LeaderboardScoreBuffer scores;

		LoadScoresResult(Status status, Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
			this.status = status;
			this.leaderboard = leaderboard;
			this.scores = scores;
		}

		public Status getStatus() { return status; }
		public Leaderboard getLeaderboard() { return leaderboard; }
		public LeaderboardScoreBuffer getScores() { return scores; }
	}

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Map<String, Leaderboard> defined = new LinkedHashMap<String, Leaderboard>();
	private final Map<String, List<LeaderboardScore>> submitted = new HashMap<String, List<LeaderboardScore>>();

	/** Stand-in call in the game console's role: defines a leaderboard (Leaderboard.SCORE_ORDER_...). */
	public void define(String leaderboardId, String name, int scoreOrder) {
		defined.put(leaderboardId, new Leaderboard(leaderboardId, name, scoreOrder, null, null));
		submitted.put(leaderboardId, new ArrayList<LeaderboardScore>());
	}

	public int count() {
		return defined.size();
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		List<LeaderboardScore> scores = submitted.get(leaderboardId);
		if (scores != null) {
			scores.add(new LeaderboardScore(0, score, System.currentTimeMillis(), Games.Players.getCurrentPlayer(client)));
		}
	}

	public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload) {
		List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
		for (String id : defined.keySet()) leaderboards.add(describe(client, id));
		return new PendingResult<LeaderboardMetadataResult>(
				new LeaderboardMetadataResult(new Status(GamesStatusCodes.STATUS_OK), leaderboards));
	}

	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span,
			int leaderboardCollection, int maxResults, boolean forceReload) {
		return page(client, leaderboardId, span, leaderboardCollection, 0, maxResults);
	}

	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span,
			int leaderboardCollection, int maxResults, boolean forceReload) {
		List<LeaderboardScore> ranking = rank(client, leaderboardId, span, leaderboardCollection);
		int start = Math.min(indexOfPlayer(client, ranking) - maxResults / 2, ranking.size() - maxResults);
		return page(client, leaderboardId, span, leaderboardCollection, Math.max(0, start), maxResults);
	}

	public PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient client, LeaderboardScoreBuffer buffer,
			int maxResults, int pageDirection) {
		int start = buffer.start + buffer.scores.size();
		int count = maxResults;
		if (pageDirection != 0) {
			start = Math.max(0, buffer.start - maxResults);
			count = buffer.start - start;
		}
		return page(client, buffer.leaderboardId, buffer.timeSpan, buffer.collection, start, count);
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
				.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
	}

	private PendingResult<LoadScoresResult> page(GoogleApiClient client, String leaderboardId, int span, int collection,
			int start, int count) {
		if (!defined.containsKey(leaderboardId)) {
			return new PendingResult<LoadScoresResult>(
					new LoadScoresResult(new Status(GamesStatusCodes.STATUS_LEADERBOARD_NOT_FOUND), null, null));
		}
		List<LeaderboardScore> ranking = rank(client, leaderboardId, span, collection);
		int from = Math.min(start, ranking.size());
		List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>(
				ranking.subList(from, Math.min(ranking.size(), from + count)));
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(GamesStatusCodes.STATUS_OK),
				describe(client, leaderboardId), new LeaderboardScoreBuffer(leaderboardId, span, collection, from, scores)));
	}

	private Leaderboard describe(GoogleApiClient client, String leaderboardId) {
		List<LeaderboardVariant> variants = new ArrayList<LeaderboardVariant>();
		for (int collection : new int[] {LeaderboardVariant.COLLECTION_PUBLIC, LeaderboardVariant.COLLECTION_SOCIAL}) {
			for (int span : new int[] {LeaderboardVariant.TIME_SPAN_DAILY, LeaderboardVariant.TIME_SPAN_WEEKLY,
					LeaderboardVariant.TIME_SPAN_ALL_TIME}) {
				List<LeaderboardScore> ranking = rank(client, leaderboardId, span, collection);
				int at = indexOfPlayer(client, ranking);
				variants.add(new LeaderboardVariant(collection, span, ranking.size(), at < 0 ? null : ranking.get(at)));
			}
		}
		Leaderboard definition = defined.get(leaderboardId);
		return new Leaderboard(leaderboardId, definition.getDisplayName(), definition.getScoreOrder(),
				Games.getCurrentGame(client), variants);
	}

	/** The ranked best scores of the players in the collection within the time span (none for an unknown id). */
	private List<LeaderboardScore> rank(GoogleApiClient client, String leaderboardId, int span, int collection) {
		List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
		if (!defined.containsKey(leaderboardId)) return ranked;
		final int sign = defined.get(leaderboardId).getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER ? -1 : 1;
		long now = System.currentTimeMillis();
		long since = span == LeaderboardVariant.TIME_SPAN_DAILY ? now - DAY
				: span == LeaderboardVariant.TIME_SPAN_WEEKLY ? now - 7 * DAY : Long.MIN_VALUE;
		String me = Games.Players.getCurrentPlayer(client).getPlayerId();
		Map<String, LeaderboardScore> best = new HashMap<String, LeaderboardScore>();
		for (LeaderboardScore score : submitted.get(leaderboardId)) {
			String holder = score.getScoreHolder().getPlayerId();
			LeaderboardScore kept = best.get(holder);
			if (score.getTimestampMillis() >= since && (collection == LeaderboardVariant.COLLECTION_PUBLIC || holder.equals(me))
					&& (kept == null || sign * Long.compare(score.getRawScore(), kept.getRawScore()) < 0)) {
				best.put(holder, score);
			}
		}
		List<LeaderboardScore> sorted = new ArrayList<LeaderboardScore>(best.values());
		Collections.sort(sorted, new Comparator<LeaderboardScore>() {
			@Override
			public int compare(LeaderboardScore a, LeaderboardScore b) {
				int order = sign * Long.compare(a.getRawScore(), b.getRawScore());
				return order != 0 ? order : Long.compare(a.getTimestampMillis(), b.getTimestampMillis());
			}
		});
		for (int i = 0; i < sorted.size(); i++) {
			LeaderboardScore score = sorted.get(i);
			long rank = i > 0 && score.getRawScore() == sorted.get(i - 1).getRawScore() ? ranked.get(i - 1).getRank() : i + 1;
			ranked.add(new LeaderboardScore(rank, score.getRawScore(), score.getTimestampMillis(), score.getScoreHolder()));
		}
		return ranked;
	}

	private int indexOfPlayer(GoogleApiClient client, List<LeaderboardScore> ranking) {
		String me = Games.Players.getCurrentPlayer(client).getPlayerId();
		for (int i = 0; i < ranking.size(); i++) {
			if (ranking.get(i).getScoreHolder().getPlayerId().equals(me)) return i;
		}
		return -1;
	}
}
