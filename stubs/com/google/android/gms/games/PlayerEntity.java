// Stand-in for the Play Games player record (play-services-games is not served). A player has a name and an
// experience total; the level follows from the total, a level every 1000 XP. It has no images.
package com.google.android.gms.games;

import android.net.Uri;

public class PlayerEntity implements Player {
	private final String playerId;
	private final String displayName;
	private final long retrievedTimestamp = System.currentTimeMillis();
	private long xpTotal;
	private long lastLevelUpTimestamp;

	public PlayerEntity(String playerId, String displayName) {
		this.playerId = playerId;
		this.displayName = displayName;
	}

	/** Adds experience, as the service does when the player unlocks something worth XP. */
	public void addXp(long xp) {
		if ((xpTotal + xp) / 1000 > xpTotal / 1000) lastLevelUpTimestamp = System.currentTimeMillis();
		xpTotal += xp;
	}

	public long getLastPlayedWithTimestamp() { return -1; }
	public long getRetrievedTimestamp() { return retrievedTimestamp; }
	public String getBannerImageLandscapeUrl() { return null; }
	public Uri getBannerImageLandscapeUri() { return null; }
	public String getBannerImagePortraitUrl() { return null; }
	public Uri getBannerImagePortraitUri() { return null; }
	public String getDisplayName() { return displayName; }
	public String getHiResImageUrl() { return null; }
	public Uri getHiResImageUri() { return null; }
	public String getIconImageUrl() { return null; }
	public Uri getIconImageUri() { return null; }
	public String getName() { return displayName; }
	public String getPlayerId() { return playerId; }
	public String getTitle() { return null; }
	public boolean isMuted() { return false; }
	public boolean hasHiResImage() { return false; }
	public boolean hasIconImage() { return false; }

	public PlayerLevelInfo getLevelInfo() {
		int level = (int) (xpTotal / 1000) + 1;
		return new PlayerLevelInfo(xpTotal, lastLevelUpTimestamp, new PlayerLevel(level, (level - 1) * 1000L, level * 1000L),
				new PlayerLevel(level + 1, level * 1000L, (level + 1) * 1000L));
	}
}
