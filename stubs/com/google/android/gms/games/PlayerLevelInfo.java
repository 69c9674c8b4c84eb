// Stand-in for the Play Games player level info (play-services-games is not served).
package com.google.android.gms.games;

/**
 * Unlike the Play Games class, which also offers isMaxLevel and is Parcelable, this stub only
 * holds the four values it is given and checks none of them.
 */
public final class PlayerLevelInfo {
	private final long currentXpTotal;
	private final long lastLevelUpTimestamp;
	private final PlayerLevel currentLevel;
	private final PlayerLevel nextLevel;

	PlayerLevelInfo(long currentXpTotal, long lastLevelUpTimestamp, PlayerLevel currentLevel, PlayerLevel nextLevel) {
		this.currentXpTotal = currentXpTotal;
		this.lastLevelUpTimestamp = lastLevelUpTimestamp;
		this.currentLevel = currentLevel;
		this.nextLevel = nextLevel;
	}

	public long getCurrentXpTotal() { return currentXpTotal; }
	public long getLastLevelUpTimestamp() { return lastLevelUpTimestamp; }
	public PlayerLevel getCurrentLevel() { return currentLevel; }
	public PlayerLevel getNextLevel() { return nextLevel; }
}
