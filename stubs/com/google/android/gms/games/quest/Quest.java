// Stand-in for the Play Games quest record (play-services-games is not served): one player's view of a quest that the
// game's console defined, with its one milestone. Its state follows from the milestone's and the end time. Every quest
// here is of the one type the console defines (a milestone counting an event); it has no description or images.
package com.google.android.gms.games.quest;

import android.net.Uri;

public final class Quest {
	public static final int TYPE_EVENT_MILESTONE = 1;
	public static final int STATE_OPEN = 1;
	public static final int STATE_ACCEPTED = 2;
	public static final int STATE_COMPLETED = 3;
	public static final int STATE_EXPIRED = 4;

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final String questId;
	private final String name;
	private final long endTimestamp;
	final Milestone milestone;
	long acceptedTimestamp = -1;
	long lastUpdatedTimestamp = System.currentTimeMillis();

	Quest(String questId, String name, long endTimestamp, Milestone milestone) {
		this.questId = questId;
		this.name = name;
		this.endTimestamp = endTimestamp;
		this.milestone = milestone;
	}

	public long getAcceptedTimestamp() { return acceptedTimestamp; }
	public long getEndTimestamp() { return endTimestamp; }
	public int getType() { return TYPE_EVENT_MILESTONE; }
	public Uri getBannerImageUri() { return null; }
	public String getBannerImageUrl() { return null; }
	public String getDescription() { return null; }
	public Uri getIconImageUri() { return null; }
	public String getIconImageUrl() { return null; }
	public String getName() { return name; }
	public String getQuestId() { return questId; }

	public int getState() {
		if (milestone.state == Milestone.STATE_COMPLETED_NOT_CLAIMED || milestone.state == Milestone.STATE_CLAIMED) {
			return STATE_COMPLETED;
		}
		if (System.currentTimeMillis() > endTimestamp) return STATE_EXPIRED;
		return milestone.state == Milestone.STATE_NOT_STARTED ? STATE_OPEN : STATE_ACCEPTED;
	}

	/** An open or accepted quest ends within a day. */
	public boolean isEndingSoon() {
		int state = getState();
		return (state == STATE_OPEN || state == STATE_ACCEPTED) && endTimestamp - System.currentTimeMillis() < DAY;
	}
}
