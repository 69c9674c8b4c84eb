// Stand-in for the Play Games event record (play-services-games is not served): one player's count of an event that
// the game's console defined. Every event is shown to players; it has no description or icon.
package com.google.android.gms.games.event;

import android.net.Uri;

import com.google.android.gms.games.Player;

public final class Event {
	private final String eventId;
	private final String name;
	private final long value;
	private final Player player;

	Event(String eventId, String name, long value, Player player) {
		this.eventId = eventId;
		this.name = name;
		this.value = value;
		this.player = player;
	}

	public long getValue() { return value; }
	public boolean isVisible() { return true; }
	public String getDescription() { return null; }
	public String getEventId() { return eventId; }
	public String getFormattedValue() { return String.valueOf(value); }
	public Uri getIconImageUri() { return null; }
	public String getIconImageUrl() { return null; }
	public String getName() { return name; }
	public Player getPlayer() { return player; }
}
