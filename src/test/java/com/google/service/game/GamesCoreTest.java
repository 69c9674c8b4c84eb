/*
 * Drives GameUnityPlugin through sign-in, achievements, leaderboards, events and quests the way
 * Unity calls it, with the other side set up through the Games API's define, signInOnDevice and
 * setOffline calls. Each test builds a GameHost, seeds data, calls plugin methods, then parses the
 * JSON payload of the latest recorded event of the expected name. Screens are checked in two hops:
 * the plugin starts UnityProxyActivity from the host activity, the proxy starts the Play Games
 * intent whose action is asserted, and a result fed back to the proxy ends the flow. Ids carry
 * System.nanoTime so definitions made by earlier tests, which can survive in static state, never
 * collide with this test's.
 */
package com.google.service.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.PlayerEntity;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.Quests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, achievements, leaderboards, events and quests, called as Unity calls the plugin. */
@RunWith(RobolectricTestRunner.class)
public class GamesCoreTest {
	/**
	 * Shorthands for the time-span and collection arguments that every leaderboard load call in
	 * this class passes.
	 */
	private static final int ALL_TIME = LeaderboardVariant.TIME_SPAN_ALL_TIME;
	private static final int PUBLIC = LeaderboardVariant.COLLECTION_PUBLIC;

	/** The object in the array whose key has the value (null: none). */
	private static JSONObject find(JSONArray array, String key, String value) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.getJSONObject(i).optString(key))) return array.getJSONObject(i);
		}
		return null;
	}

	/**
	 * Appends the current nanoTime to the name, so a call such as id("coin") gives "coin-"
	 * followed by a number that differs on each call.
	 */
	private static String id(String name) {
		return name + "-" + System.nanoTime();
	}

	@Test
	public void signInThroughResolutionSuspensionAndLogOut() throws Exception {
		// With no player on the device, login cannot connect silently and instead opens the
		// sign-in screen through the proxy. Until a result arrives, calls that need a connection
		// must do nothing: no event, no started activity, and "{}" as user info.
		Games.signInOnDevice(null);
		GameHost host = new GameHost();
		GameUnityPlugin plugin = host.plugin;
		plugin.login(false, false);
		UnityProxyActivity proxy = host.proxy();
		Intent signIn = GameHost.screen(proxy);
		assertEquals("com.google.android.gms.games.SIGN_IN", signIn.getAction());
		assertFalse(plugin.isConnected());
		plugin.loadAchievements(true);
		plugin.showAchievements();
		assertTrue(host.events.isEmpty());
		assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
		assertEquals("{}", plugin.getCurrentUserInfo());

		// The player is signed in on the device before RESULT_OK is delivered, so the plugin's
		// retry finds one. The result finishes the proxy and raises exactly one event,
		// onConnectSuccess with "{}".
		GameHost.signIn("Ann");
		shadowOf(proxy).receiveResult(signIn, Activity.RESULT_OK, null);
		assertTrue(proxy.isFinishing());
		assertTrue(plugin.isConnected());
		assertEquals("Ann", new JSONObject(plugin.getCurrentUserInfo()).getString("displayName"));
		assertEquals(1, host.events.size());
		assertEquals("{}", host.last(GameEvent.onConnectSuccess));

		// Suspension with cause 2 reports "2" and adds two events, taking the count from 1 to 3,
		// yet the plugin still counts itself connected.
		plugin.getApiClient().suspend(2);
		assertEquals("2", host.last(GameEvent.onConnectionSuspended));
		assertEquals(3, host.events.size());
		assertTrue(plugin.isConnected());

		// Logging out reports isSuccess true and clears the connected and connecting flags and the
		// user info.
		plugin.loginOut();
		assertTrue(host.json(GameEvent.onLoginoutResult).getBoolean("isSuccess"));
		assertFalse(plugin.isConnected());
		assertFalse(plugin.isConnecting());
		assertEquals("{}", plugin.getCurrentUserInfo());
	}

	@Test
	public void cancelledSignInAndOtherFailures() throws Exception {
		// A cancelled sign-in screen gives onLoginFail with "{}". Element 0 of each recorded event
		// is its result code, so the first event must carry RESULT_CANCELED.
		Games.signInOnDevice(null);
		GameHost host = new GameHost();
		host.plugin.login(false, false);
		UnityProxyActivity proxy = host.proxy();
		shadowOf(proxy).receiveResult(GameHost.screen(proxy), Activity.RESULT_CANCELED, new Intent());
		assertEquals("{}", host.last(GameEvent.onLoginFail));
		assertEquals(String.valueOf(Activity.RESULT_CANCELED), host.events.get(0)[0]);
		assertFalse(host.plugin.isConnected());

		GameHost.signIn("Bea");
		// The offline flag is set on the Games class itself, so the finally block turns it back
		// off even if login throws, keeping the following steps and tests online.
		Games.setOffline(true);
		try {
			host.plugin.login(false, false);
		} finally {
			Games.setOffline(false);
		}
		// An offline failure reports NETWORK_ERROR with no resolution, so the plugin must start no
		// resolution screen.
		JSONObject failure = host.json(GameEvent.onConnectFailed);
		assertEquals(ConnectionResult.NETWORK_ERROR, failure.getInt("errorCode"));
		assertFalse(failure.getBoolean("hasResolution"));
		assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
		assertFalse(host.plugin.isConnected());
	}

	@Test
	public void proxyFinishesWhenItStartsNoScreen() {
		// The host is built only to reset the plugin singleton and give it an activity. A proxy
		// started with request code -1 or Resolution must finish itself at once.
		new GameHost();
		for (int code : new int[] {-1, ActivityList.Resolution}) {
			Intent intent = new Intent().putExtra(ActivityList.REQUEST_CODE_KEY, code);
			assertTrue(Robolectric.buildActivity(UnityProxyActivity.class, intent).setup().get().isFinishing());
		}
	}

	@Test
	public void achievements() throws Exception {
		String coin = id("coin"), runner = id("runner");
		// coin has 0 steps and is worth 1000 XP; runner has 5 steps and is worth 1500 XP. With the
		// Achievement constants, state 2 is hidden, 1 is revealed and 0 is unlocked, so coin
		// starts hidden. The list length is compared with count() rather than 2, because
		// achievements defined by other tests are listed too.
		Games.Achievements.define(coin, "First coin", 0, 1000, true);
		Games.Achievements.define(runner, "Runner", 5, 1500, false);
		GameHost host = GameHost.connected();
		GameUnityPlugin plugin = host.plugin;
		plugin.loadAchievements(false);
		JSONArray list = host.json(GameEvent.onLoadAchievementsResult).getJSONArray("achievements");
		assertEquals(Games.Achievements.count(), list.length());
		assertEquals(2, find(list, "achievementID", coin).getInt("state"));

		// Trace: revealing coin makes it state 1, and incrementing it does not unlock it.
		// Unlocking the stepped runner leaves it revealed. Incrementing runner by 3 gives 3 steps,
		// and setting the steps to 2 leaves them at 3, because steps never go down.
		plugin.revealAchievement(coin);
		plugin.incrementAchievement(coin, 1);
		plugin.unlockAchievement(runner);
		plugin.incrementAchievement(runner, 3);
		plugin.setAchievementsSteps(runner, 2);
		plugin.loadAchievements(true);
		list = host.json(GameEvent.onLoadAchievementsResult).getJSONArray("achievements");
		assertEquals(1, find(list, "achievementID", coin).getInt("state"));
		JSONObject steps = find(list, "achievementID", runner);
		assertEquals(1, steps.getInt("state"));
		assertEquals(3, steps.getInt("currentSteps"));
		assertEquals("5", steps.getString("formattedTotalSteps"));

		// Unlocking coin gives state 0. Adding 4 to runner's 3 steps stops at its 5 total and
		// unlocks it. The XP total is 1000 + 1500 = 2500, which the test expects to be level 3.
		plugin.unlockAchievement(coin);
		plugin.incrementAchievement(runner, 4);
		plugin.loadAchievements(false);
		list = host.json(GameEvent.onLoadAchievementsResult).getJSONArray("achievements");
		assertEquals(0, find(list, "achievementID", coin).getInt("state"));
		steps = find(list, "achievementID", runner);
		assertEquals(0, steps.getInt("state"));
		assertEquals(5, steps.getInt("currentSteps"));
		JSONObject level = new JSONObject(plugin.getCurrentUserInfo()).getJSONObject("levelInfo");
		assertEquals(2500, level.getLong("currentXpTotal"));
		assertEquals(3, level.getJSONObject("currentLevel").getInt("levelNumber"));

		// The proxy must finish once the achievements screen returns RESULT_OK.
		plugin.showAchievements();
		UnityProxyActivity proxy = host.proxy();
		Intent screen = GameHost.screen(proxy);
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", screen.getAction());
		shadowOf(proxy).receiveResult(screen, Activity.RESULT_OK, null);
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void leaderboards() throws Exception {
		String board = id("distance");
		Games.Leaderboards.define(board, "Distance", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
		GameHost host = new GameHost();
		GameUnityPlugin plugin = host.plugin;
		PlayerEntity me = null;
		// Five players each log in, submit one score and log out, so the board ranks 500, 400,
		// 300, 200, 100. me keeps the player who scored 200.
		for (int score : new int[] {300, 500, 200, 100, 400}) {
			PlayerEntity player = GameHost.signIn("P" + score);
			plugin.login(false, false);
			plugin.submitLeaderboardScore(board, score);
			plugin.loginOut();
			if (score == 200) me = player;
		}
		// As the larger-is-better board keeps the higher score, this later 150 leaves me at 200,
		// which the variants check below confirms.
		Games.signInOnDevice(me);
		plugin.login(false, false);
		plugin.submitLeaderboardScore(board, 150);

		// The first page holds 2 scores. loadMoreLeaderboardScores must release the buffer it held
		// before, so that buffer's iterator is empty, and it fetches the next 2 with the same page
		// size: [300,200], where 200 is rank 4. The page after that holds only the remaining
		// [100].
		plugin.loadTopLeaderboardScores(board, ALL_TIME, PUBLIC, 2, false);
		JSONObject top = host.json(GameEvent.onLoadLeaderboardTopScores);
		assertEquals("Distance", top.getJSONObject("leaderboard").getString("displayName"));
		assertEquals("[500,400]", scores(top));
		Iterable<?> first = plugin.lastScoreBuffer;
		plugin.loadMoreLeaderboardScores();
		assertFalse(first.iterator().hasNext());
		assertEquals("[300,200]", scores(host.json(GameEvent.onLoadMoreLeaderboardScores)));
		assertEquals(4, host.json(GameEvent.onLoadMoreLeaderboardScores).getJSONArray("scores").getJSONObject(1).getInt("rank"));
		plugin.loadMoreLeaderboardScores();
		assertEquals("[100]", scores(host.json(GameEvent.onLoadMoreLeaderboardScores)));

		// A window of 3 centred on me at rank 4 of 5 covers ranks 3 to 5: [300,200,100].
		plugin.loadUserCenterLeaderboardScores(board, ALL_TIME, PUBLIC, 3, false);
		assertEquals("[300,200,100]", scores(host.json(GameEvent.onLoadLeaderboardUserCenterScores)));

		plugin.loadLeaderboardsMetadata(false);
		JSONArray boards = host.json(GameEvent.onLeaderboardMetadataResult).getJSONArray("leaderboards");
		// Each of the 6 variants must show me at 200. Social variants count 1 score at rank 1, and
		// public ones count all 5 scores with me at rank 4.
		JSONArray variants = find(boards, "leaderboardID", board).getJSONArray("variants");
		assertEquals(6, variants.length());
		for (int i = 0; i < variants.length(); i++) {
			JSONObject variant = variants.getJSONObject(i);
			boolean social = variant.getInt("collection") == LeaderboardVariant.COLLECTION_SOCIAL;
			assertEquals(social ? 1 : 5, variant.getInt("numScores"));
			assertEquals(social ? 1 : 4, variant.getInt("playerRank"));
			assertEquals(200, variant.getLong("rowPlayerScore"));
		}

		// An unknown board gives STATUS_LEADERBOARD_NOT_FOUND and a payload with no scores key.
		plugin.loadTopLeaderboardScores(id("unknown"), ALL_TIME, PUBLIC, 2, false);
		JSONObject unknown = host.json(GameEvent.onLoadLeaderboardTopScores);
		assertEquals(GamesStatusCodes.STATUS_LEADERBOARD_NOT_FOUND, unknown.getJSONObject("status").getInt("statusCode"));
		assertFalse(unknown.has("scores"));

		// Each show call starts a fresh proxy. The single-board screen carries the board id in its
		// LEADERBOARD_ID extra.
		plugin.showLeaderboards();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", GameHost.screen(host.proxy()).getAction());
		plugin.showLeaderboard(board);
		Intent screen = GameHost.screen(host.proxy());
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", screen.getAction());
		assertEquals(board, screen.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
	}

	/**
	 * Joins each entry's rowScore as "[a,b]". The opening bracket is written along with the first
	 * element, so it is only called here on non-empty arrays.
	 */
	private static String scores(JSONObject result) throws Exception {
		JSONArray scores = result.getJSONArray("scores");
		StringBuilder raw = new StringBuilder();
		for (int i = 0; i < scores.length(); i++) raw.append(i == 0 ? "[" : ",").append(scores.getJSONObject(i).getLong("rowScore"));
		return raw.append("]").toString();
	}

	@Test
	public void events() throws Exception {
		String jumps = id("jumps"), falls = id("falls");
		Games.Events.define(jumps, "Jumps");
		Games.Events.define(falls, "Falls");
		GameHost host = GameHost.connected();
		// jumps adds up to 2 + 3 = 5. An id never defined is incremented as well, and the load
		// that follows must still report both defined events.
		host.plugin.incrementEvent(jumps, 2);
		host.plugin.incrementEvent(jumps, 3);
		host.plugin.incrementEvent(falls, 1);
		host.plugin.incrementEvent(id("undefined"), 1);
		host.plugin.loadEvents(false);
		JSONArray all = host.json(GameEvent.onLoadEventsResult).getJSONArray("event");
		assertEquals(5, find(all, "eventID", jumps).getLong("value"));
		assertEquals("Falls", find(all, "eventID", falls).getString("name"));
		assertEquals(1, find(all, "eventID", falls).getLong("value"));

		// Loading a single event returns a one-element list whose formattedValue is the total as
		// text.
		host.plugin.loadEvent(jumps, true);
		JSONArray one = host.json(GameEvent.onLoadEventsResult).getJSONArray("event");
		assertEquals(1, one.length());
		assertEquals("5", one.getJSONObject(0).getString("formattedValue"));
	}

	@Test
	public void quests() throws Exception {
		String coins = id("coins"), soon = id("soon"), later = id("later");
		// soon ends in one hour and later in three days. Each has a milestone, m1 or m2, that
		// counts the coins event up to 3 or 9.
		long now = System.currentTimeMillis();
		Games.Events.define(coins, "Coins");
		Games.Quests.define(soon, "Collect", now + 3600000, "m1", coins, 3);
		Games.Quests.define(later, "Later", now + 3 * 86400000L, "m2", coins, 9);
		GameHost host = GameHost.connected();
		GameUnityPlugin plugin = host.plugin;
		plugin.loadQuest(soon, false);
		JSONObject quest = host.json(GameEvent.onLoadQuestsResult).getJSONArray("quests").getJSONObject(0);
		assertEquals(Quest.STATE_OPEN, quest.getInt("state"));
		// The quest ending within the hour is flagged isEndingSoon.
		assertTrue(quest.getBoolean("isEndingSoon"));

		// The first accept succeeds and moves the quest to STATE_ACCEPTED. A second accept fails
		// with STATUS_QUEST_NOT_OPEN, and claiming before the milestone is met fails with
		// STATUS_MILESTONE_CLAIM_FAILED.
		plugin.acceptQuest(soon);
		JSONObject accepted = host.json(GameEvent.onAcceptQuestResult);
		assertEquals(GamesStatusCodes.STATUS_OK, accepted.getJSONObject("status").getInt("statusCode"));
		assertEquals(Quest.STATE_ACCEPTED, accepted.getJSONObject("quest").getInt("state"));
		plugin.acceptQuest(soon);
		assertEquals(GamesStatusCodes.STATUS_QUEST_NOT_OPEN, host.json(GameEvent.onAcceptQuestResult).getJSONObject("status").getInt("statusCode"));
		plugin.claimQuest(soon, "m1");
		assertEquals(GamesStatusCodes.STATUS_MILESTONE_CLAIM_FAILED, host.json(GameEvent.onClaimQuestResult).getJSONObject("status").getInt("statusCode"));

		// After 2 coins the quest is below its target of 3, so no completion event fires. The next
		// 2 bring it to 4, which completes soon and raises onQuestCompleted.
		plugin.incrementEvent(coins, 2);
		assertNull(host.last(GameEvent.onQuestCompleted));
		plugin.incrementEvent(coins, 2);
		JSONObject completed = host.json(GameEvent.onQuestCompleted);
		assertEquals(soon, completed.getString("questID"));
		assertEquals(Quest.STATE_COMPLETED, completed.getInt("state"));

		// Sorted ending-soon-first, soon comes before later. The accepted filter then finds
		// nothing, because soon has moved on to completed.
		plugin.loadQuests(new int[] {Quest.STATE_OPEN, Quest.STATE_COMPLETED}, Quests.SORT_ORDER_ENDING_SOON_FIRST, true);
		JSONArray quests = host.json(GameEvent.onLoadQuestsResult).getJSONArray("quests");
		assertEquals(soon, quests.getJSONObject(0).getString("questID"));
		assertEquals(later, quests.getJSONObject(1).getString("questID"));
		plugin.loadQuests(new int[] {Quest.STATE_ACCEPTED}, Quests.SORT_ORDER_ENDING_SOON_FIRST, true);
		assertEquals(0, host.json(GameEvent.onLoadQuestsResult).getJSONArray("quests").length());

		// The claim now succeeds. The milestone is claimed with progress 3, its target, even
		// though the event reached 4.
		plugin.claimQuest(soon, "m1");
		JSONObject claimed = host.json(GameEvent.onClaimQuestResult);
		assertEquals(GamesStatusCodes.STATUS_OK, claimed.getJSONObject("status").getInt("statusCode"));
		assertEquals(Milestone.STATE_CLAIMED, claimed.getJSONObject("Milestone").getInt("state"));
		assertEquals(3, claimed.getJSONObject("Milestone").getInt("currentProgress"));

		// The quests screen carries the state selectors in QUEST_SELECTORS, and the single-quest
		// screen carries the id in QUEST_ID.
		plugin.showQuests(new int[] {Quest.STATE_OPEN});
		Intent screen = GameHost.screen(host.proxy());
		assertEquals("com.google.android.gms.games.SHOW_QUESTS", screen.getAction());
		assertEquals(Quest.STATE_OPEN, screen.getIntArrayExtra("com.google.android.gms.games.QUEST_SELECTORS")[0]);
		plugin.showQuest(later);
		screen = GameHost.screen(host.proxy());
		assertEquals("com.google.android.gms.games.SHOW_QUEST", screen.getAction());
		assertEquals(later, screen.getStringExtra("com.google.android.gms.games.QUEST_ID"));
	}
}
