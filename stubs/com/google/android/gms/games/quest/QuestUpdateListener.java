// Stand-in for the Play Games quest listener (play-services-games is not served).
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {
	void onQuestCompleted(Quest quest);
}
