// Stand-in for the Play Games quests API and service (play-services-games is not served). The game's console defines
// each quest (define): a name, an end time and one milestone, met when the player's count of an event grows by a
// target after the player accepted the quest. The service keeps each player's quests in memory: open, accepted once
// accepted, completed when Events.increment brings the milestone to its target (the registered QuestUpdateListener
// hears of it), expired when the end passes first; claim then marks the completed milestone claimed. A quest selector
// given to load is a quest state (Quest.STATE_...); sort order SORT_ORDER_ENDING_SOON_FIRST sorts by end time, any
// other puts the most recently updated quest first.
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Quests {
	public static final int SORT_ORDER_ENDING_SOON_FIRST = 0;

	public static final class LoadQuestsResult implements Result {
		private final Status status;
		private final List<Quest> quests;

		LoadQuestsResult(Status status, List<Quest> quests) {
			this.status = status;
			this.quests = quests;
		}

		public Status getStatus() { return status; }
		public List<Quest> getQuests() { return quests; }
	}

	public static final class AcceptQuestResult implements Result {
		private final Status status;
		private final Quest quest;

		AcceptQuestResult(Status status, Quest quest) {
			this.status = status;
			this.quest = quest;
		}

		public Status getStatus() { return status; }
		public Quest getQuest() { return quest; }
	}

	public static final class ClaimMilestoneResult implements Result {
		private final Status status;
		private final Quest quest;
		private final Milestone milestone;

		ClaimMilestoneResult(Status status, Quest quest, Milestone milestone) {
			this.status = status;
			this.quest = quest;
			this.milestone = milestone;
		}

		public Status getStatus() { return status; }
		public Quest getQuest() { return quest; }
		public Milestone getMilestone() { return milestone; }
	}

	private final Map<String, Quest> defined = new LinkedHashMap<String, Quest>();
	private final Map<String, Quest> playerQuests = new HashMap<String, Quest>();
	private QuestUpdateListener listener;

	/** Stand-in call in the game console's role: defines a quest with its one milestone. */
	public void define(String questId, String name, long endTimestamp, String milestoneId, String eventId, long targetProgress) {
		defined.put(questId, new Quest(questId, name, endTimestamp, new Milestone(milestoneId, eventId, targetProgress)));
	}

	public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
		this.listener = listener;
	}

	public PendingResult<LoadQuestsResult> loadByIds(GoogleApiClient client, boolean forceReload, String... questIds) {
		List<Quest> quests = new ArrayList<Quest>();
		for (String id : questIds) {
			Quest quest = get(client, id);
			if (quest != null) quests.add(quest);
		}
		return new PendingResult<LoadQuestsResult>(new LoadQuestsResult(new Status(GamesStatusCodes.STATUS_OK), quests));
	}

	public PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] questSelectors, final int sortOrder,
			boolean forceReload) {
		List<Quest> quests = new ArrayList<Quest>();
		for (String id : defined.keySet()) {
			Quest quest = get(client, id);
			for (int selector : questSelectors) {
				if (quest.getState() == selector) {
					quests.add(quest);
					break;
				}
			}
		}
		Collections.sort(quests, new Comparator<Quest>() {
			@Override
			public int compare(Quest a, Quest b) {
				return sortOrder == SORT_ORDER_ENDING_SOON_FIRST ? Long.compare(a.getEndTimestamp(), b.getEndTimestamp())
						: Long.compare(b.lastUpdatedTimestamp, a.lastUpdatedTimestamp);
			}
		});
		return new PendingResult<LoadQuestsResult>(new LoadQuestsResult(new Status(GamesStatusCodes.STATUS_OK), quests));
	}

	public PendingResult<AcceptQuestResult> accept(GoogleApiClient client, String questId) {
		Quest quest = get(client, questId);
		int status = quest == null ? GamesStatusCodes.STATUS_QUEST_NOT_FOUND
				: quest.getState() != Quest.STATE_OPEN ? GamesStatusCodes.STATUS_QUEST_NOT_OPEN : GamesStatusCodes.STATUS_OK;
		if (status == GamesStatusCodes.STATUS_OK) {
			quest.acceptedTimestamp = quest.lastUpdatedTimestamp = System.currentTimeMillis();
			quest.milestone.state = Milestone.STATE_NOT_COMPLETED;
		}
		return new PendingResult<AcceptQuestResult>(new AcceptQuestResult(new Status(status), quest));
	}

	public PendingResult<ClaimMilestoneResult> claim(GoogleApiClient client, String questId, String milestoneId) {
		Quest quest = get(client, questId);
		Milestone milestone = quest == null || !quest.milestone.getMilestoneId().equals(milestoneId) ? null : quest.milestone;
		int status = quest == null ? GamesStatusCodes.STATUS_QUEST_NOT_FOUND
				: milestone == null || milestone.state != Milestone.STATE_COMPLETED_NOT_CLAIMED
				? GamesStatusCodes.STATUS_MILESTONE_CLAIM_FAILED : GamesStatusCodes.STATUS_OK;
		if (status == GamesStatusCodes.STATUS_OK) {
			milestone.state = Milestone.STATE_CLAIMED;
			quest.lastUpdatedTimestamp = System.currentTimeMillis();
		}
		return new PendingResult<ClaimMilestoneResult>(new ClaimMilestoneResult(new Status(status), quest, milestone));
	}

	public Intent getQuestIntent(GoogleApiClient client, String questId) {
		return new Intent("com.google.android.gms.games.SHOW_QUEST").putExtra("com.google.android.gms.games.QUEST_ID", questId);
	}

	public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
		return new Intent("com.google.android.gms.games.SHOW_QUESTS")
				.putExtra("com.google.android.gms.games.QUEST_SELECTORS", questSelectors);
	}

	/** The service's part: Events.increment reports here each increment of an event by the current player. */
	public void eventIncremented(GoogleApiClient client, String eventId, long amount) {
		for (String id : defined.keySet()) {
			Quest quest = get(client, id);
			Milestone milestone = quest.milestone;
			if (quest.getState() != Quest.STATE_ACCEPTED || !milestone.getEventId().equals(eventId)) continue;
			milestone.currentProgress = Math.min(milestone.getTargetProgress(), milestone.currentProgress + amount);
			quest.lastUpdatedTimestamp = System.currentTimeMillis();
			if (milestone.currentProgress == milestone.getTargetProgress()) {
				milestone.state = Milestone.STATE_COMPLETED_NOT_CLAIMED;
				if (listener != null) listener.onQuestCompleted(quest);
			}
		}
	}

	private Quest get(GoogleApiClient client, String questId) {
		Quest definition = defined.get(questId);
		if (definition == null) return null;
		String key = Games.Players.getCurrentPlayer(client).getPlayerId() + "/" + questId;
		Quest quest = playerQuests.get(key);
		if (quest == null) {
			Milestone milestone = definition.milestone;
			quest = new Quest(questId, definition.getName(), definition.getEndTimestamp(),
					new Milestone(milestone.getMilestoneId(), milestone.getEventId(), milestone.getTargetProgress()));
			playerQuests.put(key, quest);
		}
		return quest;
	}
}
