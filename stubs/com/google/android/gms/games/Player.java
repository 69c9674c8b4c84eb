// Stand-in for the Play Games player type (play-services-games is not served).
package com.google.android.gms.games;

import android.net.Uri;

/**
 * Unlike the Play Games interface, which extends Parcelable and Freezable, this stub is a plain
 * interface with only these getters.
 */
public interface Player {
	long getLastPlayedWithTimestamp();
	long getRetrievedTimestamp();
	String getBannerImageLandscapeUrl();
	Uri getBannerImageLandscapeUri();
	String getBannerImagePortraitUrl();
	Uri getBannerImagePortraitUri();
	String getDisplayName();
	String getHiResImageUrl();
	Uri getHiResImageUri();
	String getIconImageUrl();
	Uri getIconImageUri();
	PlayerLevelInfo getLevelInfo();
	String getName();
	String getPlayerId();
	String getTitle();
	boolean isMuted();
}
