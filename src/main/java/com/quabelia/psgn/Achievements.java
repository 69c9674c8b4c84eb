/*
 * Callbacks to unlock an achievement by name and to show the achievement list.
 */
package com.quabelia.psgn;

public interface Achievements {
	void unlock(String achievementName);
	void showAchievements();
}
