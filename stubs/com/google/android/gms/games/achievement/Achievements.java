// Stand-in for the Play Games achievements API and service (play-services-games is not served). The game's console
// defines each achievement (define); the service keeps each player's progress on it in memory. unlock acts on standard
// achievements; increment and setSteps on incremental ones, where reaching the total unlocks (setSteps never lowers
// the steps); reveal on hidden ones of either type. Unlocking gives the player the achievement's XP. Calls naming an
// achievement the console did not define change nothing.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Achievements {
	public static final class LoadAchievementsResult implements Result {
		private final Status status;
		private final List<Achievement> achievements;

		LoadAchievementsResult(Status status, List<Achievement> achievements) {
			this.status = status;
			this.achievements = achievements;
		}

		public Status getStatus() { return status; }
		public List<Achievement> getAchievements() { return achievements; }
	}

	private final Map<String, Achievement> defined = new LinkedHashMap<String, Achievement>();
	private final Map<String, Achievement> progress = new HashMap<String, Achievement>();

	/** Stand-in call in the game console's role: defines an achievement; totalSteps 0 makes it a standard one. */
	public void define(String achievementId, String name, int totalSteps, long xpValue, boolean hidden) {
		defined.put(achievementId, new Achievement(achievementId, name, totalSteps, xpValue,
				hidden ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED, null));
	}

	public int count() {
		return defined.size();
	}

	public void unlock(GoogleApiClient client, String id) {
		Achievement achievement = get(client, id);
		if (achievement != null && achievement.getType() == Achievement.TYPE_STANDARD) unlock(achievement);
	}

	public void reveal(GoogleApiClient client, String id) {
		Achievement achievement = get(client, id);
		if (achievement != null && achievement.state == Achievement.STATE_HIDDEN) achievement.state = Achievement.STATE_REVEALED;
	}

	public void increment(GoogleApiClient client, String id, int numSteps) {
		Achievement achievement = get(client, id);
		if (achievement != null) advance(achievement, achievement.currentSteps + numSteps);
	}

	public void setSteps(GoogleApiClient client, String id, int numSteps) {
		Achievement achievement = get(client, id);
		if (achievement != null) advance(achievement, numSteps);
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		Player player = Games.Players.getCurrentPlayer(client);
		List<Achievement> achievements = new ArrayList<Achievement>();
		for (Achievement definition : defined.values()) achievements.add(playerCopy(player, definition));
		return new PendingResult<LoadAchievementsResult>(
				new LoadAchievementsResult(new Status(GamesStatusCodes.STATUS_OK), achievements));
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	private void advance(Achievement achievement, int steps) {
		if (achievement.getType() != Achievement.TYPE_INCREMENTAL || steps <= achievement.currentSteps) return;
		achievement.currentSteps = Math.min(steps, achievement.getTotalSteps());
		if (achievement.currentSteps == achievement.getTotalSteps()) unlock(achievement);
	}

	private void unlock(Achievement achievement) {
		if (achievement.state == Achievement.STATE_UNLOCKED) return;
		achievement.state = Achievement.STATE_UNLOCKED;
		((PlayerEntity) achievement.getPlayer()).addXp(achievement.getXpValue());
	}

	private Achievement get(GoogleApiClient client, String id) {
		Achievement definition = defined.get(id);
		return definition == null ? null : playerCopy(Games.Players.getCurrentPlayer(client), definition);
	}

	private Achievement playerCopy(Player player, Achievement definition) {
		String key = player.getPlayerId() + "/" + definition.getAchievementId();
		Achievement achievement = progress.get(key);
		if (achievement == null) {
			achievement = new Achievement(definition.getAchievementId(), definition.getName(), definition.getTotalSteps(),
					definition.getXpValue(), definition.state, player);
			progress.put(key, achievement);
		}
		return achievement;
	}
}
