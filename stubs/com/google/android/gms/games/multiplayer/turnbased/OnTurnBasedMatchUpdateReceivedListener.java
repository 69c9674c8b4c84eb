// Stand-in for the Play Games turn-based match listener (play-services-games is not served).
package com.google.android.gms.games.multiplayer.turnbased;

public interface OnTurnBasedMatchUpdateReceivedListener {
	void onTurnBasedMatchReceived(TurnBasedMatch match);
	void onTurnBasedMatchRemoved(String matchId);
}
