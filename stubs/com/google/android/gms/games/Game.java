// Stand-in for the Play Games game record (play-services-games is not served): the app's package and label, and the
// counts of the achievements and leaderboards the service holds.
package com.google.android.gms.games;

import android.content.Context;
import android.net.Uri;

public class Game {
	private final String applicationId;
	private final String displayName;

	Game(Context context) {
		applicationId = context.getPackageName();
		displayName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	public int getAchievementTotalCount() { return Games.Achievements.count(); }
	public int getLeaderboardCount() { return Games.Leaderboards.count(); }
	public String getApplicationId() { return applicationId; }
	public String getDescription() { return null; }
	public String getDeveloperName() { return null; }
	public String getDisplayName() { return displayName; }
	public Uri getFeaturedImageUri() { return null; }
	public String getFeaturedImageUrl() { return null; }
	public Uri getHiResImageUri() { return null; }
	public String getHiResImageUrl() { return null; }
	public Uri getIconImageUri() { return null; }
	public String getIconImageUrl() { return null; }
	public String getPrimaryCategory() { return null; }
	public String getSecondaryCategory() { return null; }
	public String getThemeColor() { return null; }
}
