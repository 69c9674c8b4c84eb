// Stand-in for the Play Games achievement record (play-services-games is not served): one player's progress on an
// achievement that the game's console defined. An achievement with steps is incremental, one without is standard.
// It has no description or images.
package com.google.android.gms.games.achievement;

import android.net.Uri;

import com.google.android.gms.games.Player;

public final class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	private final String achievementId;
	private final String name;
	private final int totalSteps;
	private final long xpValue;
	private final Player player;
	int state;
	int currentSteps;

	Achievement(String achievementId, String name, int totalSteps, long xpValue, int state, Player player) {
		this.achievementId = achievementId;
		this.name = name;
		this.totalSteps = totalSteps;
		this.xpValue = xpValue;
		this.state = state;
		this.player = player;
	}

	public int getType() { return totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD; }
	public int getCurrentSteps() { return currentSteps; }
	public int getTotalSteps() { return totalSteps; }
	public String getFormattedCurrentSteps() { return String.valueOf(currentSteps); }
	public String getFormattedTotalSteps() { return String.valueOf(totalSteps); }
	public int getState() { return state; }
	public long getXpValue() { return xpValue; }
	public String getAchievementId() { return achievementId; }
	public String getDescription() { return null; }
	public String getName() { return name; }
	public Player getPlayer() { return player; }
	public Uri getRevealedImageUri() { return null; }
	public String getRevealedImageUrl() { return null; }
	public Uri getUnlockedImageUri() { return null; }
	public String getUnlockedImageUrl() { return null; }
}
