// Stand-in for the Play Games client and service (play-services-games is not served). The service's state is held in
// memory: the player signed in on the device, and in each module the game's data that earlier calls stored.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Events Events = new Events();
	public static final Quests Quests = new Quests();
	public static final Snapshots Snapshots = new Snapshots();
	public static final Invitations Invitations = new Invitations();
	public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();

	static PlayerEntity devicePlayer;

	/** Stand-in call in the device's role: the player whose account is signed in to Play Games (null: none). */
	public static void signInOnDevice(PlayerEntity player) {
		devicePlayer = player;
	}

	public static boolean isSignedInOnDevice() {
		return devicePlayer != null;
	}

	static boolean offline;

	/** Stand-in call in the device's role: the device loses (true) or regains (false) its network. */
	public static void setOffline(boolean offline) {
		Games.offline = offline;
	}

	public static boolean isOffline() {
		return offline;
	}

	/** The game this client plays, as the service describes it. */
	public static Game getCurrentGame(GoogleApiClient client) {
		return new Game(client.getContext());
	}

	public static PendingResult<Status> signOut(GoogleApiClient client) {
		devicePlayer = null;
		return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK));
	}
}
