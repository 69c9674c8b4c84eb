// Stand-in for a Play Games quest milestone (play-services-games is not served): a target count of one event,
// counted from when the player accepted the quest. The console gives it no reward data.
package com.google.android.gms.games.quest;

public final class Milestone {
	public static final int STATE_NOT_STARTED = 1;
	public static final int STATE_NOT_COMPLETED = 2;
	public static final int STATE_COMPLETED_NOT_CLAIMED = 3;
	public static final int STATE_CLAIMED = 4;

	private final String milestoneId;
	private final String eventId;
	private final long targetProgress;
	long currentProgress;
	int state = STATE_NOT_STARTED;

	Milestone(String milestoneId, String eventId, long targetProgress) {
		this.milestoneId = milestoneId;
		this.eventId = eventId;
		this.targetProgress = targetProgress;
	}

	public long getCurrentProgress() { return currentProgress; }
	public int getState() { return state; }
	public long getTargetProgress() { return targetProgress; }
	public String getEventId() { return eventId; }
	public String getMilestoneId() { return milestoneId; }
	public byte[] getCompletionRewardData() { return null; }
}
