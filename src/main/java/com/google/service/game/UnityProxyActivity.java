/*
 * Acts as a short-lived go-between that opens one Play Games screen and turns its result into
 * plugin calls or game events. The caller starts it with a request code from ActivityList and an
 * optional bundle of arguments. onCreate picks the screen from the code and starts it for result
 * under that same code, or finishes at once when there is nothing to show. onActivityResult then
 * routes by that code, reports through GameUnityPlugin or its game listener, passes the result
 * code back with setResult and finishes. The only state kept between the two steps is the
 * turn-based invite bundle.
 */
package com.google.service.game;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.ArrayList;

public class UnityProxyActivity extends Activity
{
    /**
     * Holds the invite arguments between onCreate and the InviteTurnBasedPlayer result, where
     * max_automatch_players, min_automatch_players and mask are read back. It is cleared once that
     * result is handled.
     */
    private Bundle turnBasedInviteBundle;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final GoogleApiClient gclient = GameUnityPlugin.getInstance().getApiClient();

        Intent inParam = getIntent();

        // Defaults to -1 when no code was passed. That matches no branch, so no screen is started
        // and the proxy finishes.
        final int requestCode = inParam.getIntExtra(ActivityList.REQUEST_CODE_KEY, -1);
        // Null when the caller passed no bundle, and every branch that reads from it needs it.
        // Bundle getters return 0, false or null for keys that are absent.
        final Bundle data = inParam.getBundleExtra(ActivityList.REQUEST_CODE_BUNDLE);

        // Recreated (configuration change, process restore): the screen the first instance started
        // is still open and its result comes here, so none is started again.
        if (savedInstanceState != null)
        {
            // The intent still carries the original bundle, so restoring it here lets an
            // InviteTurnBasedPlayer result that arrives after recreation read the player counts
            // and mask.
            this.turnBasedInviteBundle = data;
        }
        else if (requestCode == ActivityList.Achievements)
        {
            startActivityForResult(Games.Achievements.getAchievementsIntent(gclient), requestCode);
        }
        else if (requestCode == ActivityList.Leaderboard)
        {
            // The bundle must hold leaderboardID, and the other branches read their own keys the
            // same way.
            final String leaderboardID = data.getString("leaderboardID");

            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gclient, leaderboardID), requestCode);
        }
        else if (requestCode == ActivityList.Leaderboards)
        {
            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(gclient), requestCode);
        }
        else if (requestCode == ActivityList.Quest)
        {
            final String questID = data.getString("questID");

            startActivityForResult(Games.Quests.getQuestIntent(gclient, questID), requestCode);
        }
        else if (requestCode == ActivityList.Quests)
        {
            // quests holds the int array handed to getQuestsIntent, and an absent key gives null.
            int[] questsSelect = data.getIntArray("quests");
            startActivityForResult(Games.Quests.getQuestsIntent(gclient, questsSelect), requestCode);
        }
        else if (requestCode == ActivityList.Resolution)
        {
            // A resolution is started only when sign-in is required and resolvable. Otherwise
            // nothing is launched and the proxy finishes.
            ConnectionResult result = GameUnityPlugin.getInstance().getConnectionResult();
            if (result != null && result.hasResolution() && result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)
            {
                try
                {
                    // Started under Signin rather than Resolution, so the Signin branch of
                    // onActivityResult handles the outcome.
                    result.startResolutionForResult(this, ActivityList.Signin);
                }
                catch (IntentSender.SendIntentException e)
                {
                    // If the resolution cannot be sent there is no result to wait for, so the
                    // proxy closes.
                    e.printStackTrace();
                    finish();
                }
            }
            else
            {
                finish();
            }
        }
        else if(requestCode == ActivityList.Snapshots)
        {
            final String title = data.getString("title");
            final boolean allowAdd = data.getBoolean("allowAdd");
            final boolean allowDelete = data.getBoolean("allowDelete");
            // Keys missing from the bundle read as false or 0, so a missing maxCount passes 0.
            final int maxCount = data.getInt("maxCount");
            startActivityForResult(Games.Snapshots.getSelectSnapshotIntent(gclient, title, allowAdd, allowDelete, maxCount), requestCode);
        }
        else if(requestCode == ActivityList.InviteRealTimePlayer)
        {
            final int minAutoMatchPlayers = data.getInt("min_automatch_players");
            final int maxAutoMatchPlayers = data.getInt("max_automatch_players");
            final boolean allowAutomatch = data.getBoolean("allowAutomatch");
            startActivityForResult(Games.RealTimeMultiplayer.getSelectOpponentsIntent(gclient, minAutoMatchPlayers, maxAutoMatchPlayers, allowAutomatch), requestCode);
        }
        else if(requestCode == ActivityList.RoomWaiting)
        {
            final int minToStart = data.getInt("minToStart");
            // Uses the room the plugin currently holds, which RTGameListener updates as a room is
            // created, joined or connected.
            startActivityForResult(Games.RealTimeMultiplayer.getWaitingRoomIntent(gclient, GameUnityPlugin.getInstance().getRoom(), minToStart), requestCode);
        }
        else if(requestCode == ActivityList.RealTimeInvitations)
        {
            startActivityForResult(Games.Invitations.getInvitationInboxIntent(gclient), requestCode);
        }
        else if(requestCode == ActivityList.TurnBasedMatches)
        {
            startActivityForResult(Games.TurnBasedMultiplayer.getInboxIntent(gclient), requestCode);
        }
        else if(requestCode == ActivityList.InviteTurnBasedPlayer)
        {
            int maxplayer = data.getInt("max_automatch_players");
            int minplayer = data.getInt("min_automatch_players");
            boolean automatch = data.getBoolean("allowAutomatch");
            // Kept for the result, because the mask and the player counts are needed again to
            // create the match once opponents are chosen.
            this.turnBasedInviteBundle = data;

            startActivityForResult(Games.TurnBasedMultiplayer.getSelectOpponentsIntent(gclient, minplayer, maxplayer, automatch), requestCode);
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Reached after a Resolution launch, which started the sign-in flow under this code. On
        // RESULT_OK the API client is connected again. On any other code, and only if a game
        // listener is set, onLoginFail is sent with that code.
        if (requestCode == ActivityList.Signin)
        {
            if (resultCode == GameEvent.RESULT_OK)
            {
                GameUnityPlugin.getInstance().getApiClient().connect();
            }
            else
            {
                //login fail
                if (GameUnityPlugin.getInstance().getGameListener() != null)
                {
                    // With no returned intent, the payload is an empty string instead of the
                    // extras as JSON.
                    String extras = intent != null ? JsonUtil.toJSON(intent.getExtras()).toString() : "";
                    GameUnityPlugin.getInstance().getGameListener().onGameEvent(resultCode, GameEvent.onLoginFail, extras);
                }
            }
        }

        if (requestCode == ActivityList.Snapshots)
        {
            // Needs both a successful result and the metadata extra. A back press, an error or a
            // missing extra each report onCanncelSnapshot with the code.
            if (resultCode == GameEvent.RESULT_OK && intent != null && intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA"))
            {
                SnapshotMetadata snapshotMetadata = intent.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
                GameUnityPlugin.getInstance().onGameEvent(GameEvent.onSelectedSnapshot, JsonUtil.toJSON(snapshotMetadata));
            }
            else
            {
                GameUnityPlugin.getInstance().onGameEvent(GameEvent.onCanncelSnapshot, resultCode);
            }
        }

        if(requestCode == ActivityList.InviteRealTimePlayer)
        {
            // The players list is forwarded whatever the result code, or null when it is absent,
            // which leaves the plugin to act on the code.
            if (intent != null && intent.hasExtra("players"))
            {
                ArrayList<String> players = intent.getStringArrayListExtra("players");
                GameUnityPlugin.getInstance().onInviteRealTimePlayerResult(resultCode, players);
            }
            else
            {
                GameUnityPlugin.getInstance().onInviteRealTimePlayerResult(resultCode, null);
            }
        }

        if(requestCode == ActivityList.RoomWaiting)
        {
            // The room is left before the event is sent, so a listener that sees
            // RESULT_LEFT_ROOM's code finds the leave already requested.
            if(resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM)
            {
                GameUnityPlugin.getInstance().leaveRoom();
            }

            // The code goes out as text, so -1 becomes "-1".
            GameUnityPlugin.getInstance().onGameEvent(GameEvent.onRoomWaitingChange, resultCode + "");
        }

        if(requestCode == ActivityList.RealTimeInvitations)
        {
            // Both outcomes go straight to the game listener with the result code. The payload is
            // the invitation as JSON, or the text fail.
            if (resultCode == GameEvent.RESULT_OK && intent.hasExtra("invitation"))
            {
                //the invitation selected from invitation box
                Invitation inv = intent.getExtras().getParcelable("invitation");
                GameUnityPlugin.getInstance().getGameListener().onGameEvent(resultCode, GameEvent.onInvitationSelectedResult, JsonUtil.toJSON(inv).toString());
            }
            else
            {
                GameUnityPlugin.getInstance().getGameListener().onGameEvent(resultCode, GameEvent.onInvitationSelectedResult, "fail");
            }
        }

        if(requestCode == ActivityList.TurnBasedMatches)
        {
            if (resultCode == GameEvent.RESULT_OK && intent.hasExtra("turn_based_match"))
            {
                // Get the selected match from the returned Intent
                TurnBasedMatch match = intent.getParcelableExtra("turn_based_match");
                GameUnityPlugin.getInstance().onGameEvent(GameEvent.onMatchSelectedResult, JsonUtil.toJSON(match));
            }
            else
            {
                GameUnityPlugin.getInstance().getGameListener().onGameEvent(resultCode, GameEvent.onMatchSelectedResult, "fail");
            }
        }

        if(requestCode == ActivityList.InviteTurnBasedPlayer)
        {
            // The counts and mask come from the stored bundle, not from the returned intent, and a
            // mask the caller left out reads as 0.
            if (resultCode == Activity.RESULT_OK)
            {
                ArrayList<String> invitees = intent.getStringArrayListExtra("players");
                int maxplayer = this.turnBasedInviteBundle.getInt("max_automatch_players");
                int minplayer = this.turnBasedInviteBundle.getInt("min_automatch_players");
                long mask = this.turnBasedInviteBundle.getLong("mask");
                GameUnityPlugin.getInstance().createTurnBasedMatch(minplayer, maxplayer, mask, invitees);
            }
            else
            {
                GameUnityPlugin.getInstance().getGameListener().onGameEvent(resultCode, GameEvent.onInviteTurnbasedPlayerResult, "fail");
            }

            // Cleared whether the invite succeeded or not, so a later result cannot reuse stale
            // arguments.
            this.turnBasedInviteBundle = null;
        }

        // Every request code ends here, so the proxy closes after one result and hands the code to
        // whoever started it.
        setResult(resultCode);
        finish();
    }
}
