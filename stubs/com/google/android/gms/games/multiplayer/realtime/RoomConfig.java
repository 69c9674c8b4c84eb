// Stand-in for the Play Games room settings (play-services-games is not served): the room's listeners, the players
// to invite or the invitation to accept, and the auto-match criteria.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public final class RoomConfig {
	static final String MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	static final String MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
	static final String EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";

	public static final class Builder {
		/**
		 * build returns this same config on every call, so setter calls made after build still
		 * change it; Play Games' build makes a new config each time.
		 */
		private final RoomConfig config = new RoomConfig();

		/**
		 * A null listener is kept here, where Play Games rejects it.
		 */
		Builder(RoomUpdateListener listener) {
			config.roomUpdateListener = listener;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
			config.autoMatchCriteria = autoMatchCriteria;
			return this;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			config.messageReceivedListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			config.roomStatusUpdateListener = listener;
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			config.invitationId = invitationId;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			config.invitedPlayerIds.addAll(playerIds);
			return this;
		}

		public RoomConfig build() {
			return config;
		}
	}

	RoomUpdateListener roomUpdateListener;
	RoomStatusUpdateListener roomStatusUpdateListener;
	RealTimeMessageReceivedListener messageReceivedListener;
	Bundle autoMatchCriteria;
	String invitationId;
	final ArrayList<String> invitedPlayerIds = new ArrayList<String>();

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt(MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
		criteria.putInt(MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
		criteria.putLong(EXCLUSIVE_BIT_MASK, exclusiveBitMask);
		return criteria;
	}
}
