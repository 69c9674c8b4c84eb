// Stand-in for the Play Games player level (play-services-games is not served).
package com.google.android.gms.games;

public final class PlayerLevel {
	private final int levelNumber;
	private final long minXp;
	private final long maxXp;

	PlayerLevel(int levelNumber, long minXp, long maxXp) {
		this.levelNumber = levelNumber;
		this.minXp = minXp;
		this.maxXp = maxXp;
	}

	public int getLevelNumber() { return levelNumber; }
	public long getMinXp() { return minXp; }
	public long getMaxXp() { return maxXp; }
}
