// Stand-in for the Play Games events API and service (play-services-games is not served). The game's console defines
// each event (define); the service counts each player's increments in memory and reports each one to the quests
// module, whose milestones count events. Increments of an event the console did not define change nothing, and
// loadByIds leaves such ids out.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Events {
	public static final class LoadEventsResult implements Result {
		private final Status status;
		private final List<Event> events;

		LoadEventsResult(Status status, List<Event> events) {
			this.status = status;
			this.events = events;
		}

		public Status getStatus() { return status; }
		public List<Event> getEvents() { return events; }
	}

	private final Map<String, String> names = new LinkedHashMap<String, String>();
	private final Map<String, Long> counts = new HashMap<String, Long>();

	/** Stand-in call in the game console's role: defines an event. */
	public void define(String eventId, String name) {
		names.put(eventId, name);
	}

	public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
		if (!names.containsKey(eventId)) return;
		String key = Games.Players.getCurrentPlayer(client).getPlayerId() + "/" + eventId;
		counts.put(key, count(key) + incrementAmount);
		Games.Quests.eventIncremented(client, eventId, incrementAmount);
	}

	public PendingResult<LoadEventsResult> load(GoogleApiClient client, boolean forceReload) {
		return loadByIds(client, forceReload, names.keySet().toArray(new String[0]));
	}

	public PendingResult<LoadEventsResult> loadByIds(GoogleApiClient client, boolean forceReload, String... eventIds) {
		Player player = Games.Players.getCurrentPlayer(client);
		List<Event> events = new ArrayList<Event>();
		for (String id : eventIds) {
			if (names.containsKey(id)) events.add(new Event(id, names.get(id), count(player.getPlayerId() + "/" + id), player));
		}
		return new PendingResult<LoadEventsResult>(new LoadEventsResult(new Status(GamesStatusCodes.STATUS_OK), events));
	}

	private long count(String key) {
		Long count = counts.get(key);
		return count == null ? 0 : count;
	}
}
