/*
 * Wraps Google Play Games services for a host that drives it through one shared instance and gets
 * results back as named string events. A caller first sets the activity and listener with
 * setContext, then calls login, which builds one GoogleApiClient and connects it. Most operations
 * check isConnected, then either fire a Games API call with no reply or attach a ResultCallback
 * that turns the result into JSON with JsonUtil and passes it through onGameEvent to the listener.
 * Screens open by launching UnityProxyActivity with an ActivityList request code. Some state
 * carries over between calls: the open snapshot, the last leaderboard score buffer and page size,
 * and the pending invite bundle.
 */
package com.google.service.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the client's connection callbacks and as the quest, invitation and turn-based
 * match listener, so every push notification reaches the listener through onGameEvent.
 */
public class GameUnityPlugin implements QuestUpdateListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnInvitationReceivedListener, OnTurnBasedMatchUpdateReceivedListener {
	/**
	 * Created on the first getInstance call and returned to every later caller, so all state below
	 * is shared across the host.
	 */
	protected static GameUnityPlugin instance;	
	
	protected Activity contextActivity;
	protected IGameListener listener;
	
	/**
	 * Most recent page of leaderboard scores; ScoreLoadResultCallback releases the old buffer
	 * before storing each new one, and loadMoreLeaderboardScores pages on from it.
	 */
	protected LeaderboardScoreBuffer lastScoreBuffer;
	/**
	 * Page size of the last top or player-centred score load, reused by loadMoreLeaderboardScores.
	 */
	protected int lastMaxScoreSize;	
	/**
	 * Set in onConnectionFailed and read back through getConnectionResult.
	 */
	protected ConnectionResult connectionResult; // rsp once fail	
	protected GoogleApiClient gclient;	
	/**
	 * Snapshot opened by openSnapshot and used by writeSnapshot and readSnapshot; null when none
	 * is open or after a commit.
	 */
	protected Snapshot snapshot;
	
	//Room info
	private Bundle inviteGameBundle;
	private Room room; // joined room
	
	 public static GameUnityPlugin getInstance(){
		if(instance == null)
			instance = new GameUnityPlugin();
        return instance;
	 }
	 	 
	 Room getRoom(){
		 return room;
	 }
	 
	 void setRoom(Room room){
		 this.room = room;
	 }
	 
	 GoogleApiClient getApiClient(){
		return gclient;
	 } 
	
	 IGameListener getGameListener(){
		return listener;
	 }
	 
	 Activity getUnityActivity(){
		return contextActivity;
	 }
	 	 
	 ConnectionResult getConnectionResult(){
		return connectionResult; 
	 }
	 
	 	 
	/**
	 * Must be called before login and before any show method, since the client builder and
	 * startActivityForResult both use contextActivity.
	 */
	public void setContext(Activity ctx, IGameListener listener){
		contextActivity = ctx;
		this.listener = listener;		
	}
	
	/**
	 * The client is built only on the first call, so driveAPI only matters then; later calls just
	 * reconnect the existing client. The result comes back through onConnected or
	 * onConnectionFailed, not from this method.
	 */
	public void login(boolean driveAPI, boolean plusAPI){
		if(gclient == null){
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(contextActivity)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(Games.API)
	        .addScope(Games.SCOPE_GAMES)
	        ;
			
	        if(driveAPI){
	        	 builder = builder.addScope(Drive.SCOPE_APPFOLDER);	        	
	        }
	        gclient = builder.build();
		}
		
		// Runs on every call, so calling login again after loginOut reconnects with the same
		// client.
		gclient.connect();
	}
	
	
	/**
	 * Sign-out is queued with a callback that later reports onLoginoutResult, and disconnect
	 * follows at once without waiting for that callback. Does nothing when not connected.
	 */
	public void loginOut(){	
		if(isConnected()){
			Games.signOut(gclient).setResultCallback(new ResultCallback<Status>() {
				
				@Override
				public void onResult(Status status) {					
					onGameEvent("onLoginoutResult", JsonUtil.toJSON(status));
				}
			});
			
			gclient.disconnect();
		}	
	}
	
	public boolean isConnected(){
		// A client that login has not yet built counts as not connected, so every method guarded
		// by this check does nothing before login.
		return gclient != null ? gclient.isConnected() : false; 
	}
	
	public boolean isConnecting(){
		return gclient != null ? gclient.isConnecting() : false; 
	}
	
	
	public String getCurrentUserInfo(){
		// Returns an empty JSON object when not connected, so callers always get parseable JSON.
		if(!isConnected())
			return "{}";		
		
		Player player = Games.Players.getCurrentPlayer(gclient);
		return JsonUtil.toJSON(player).toString();		
	}
	
	
	//Achievements
	public void showAchievements(){
		// Each show method opens UnityProxyActivity with its own request code.
		if(isConnected()) startActivityForResult(ActivityList.Achievements, null);
	}
	
		
	public void unlockAchievement(String achievementID){
		// Fire-and-forget: no event is sent back for unlock, increment, reveal or setSteps.
		if(isConnected()) Games.Achievements.unlock(gclient, achievementID);
	}
	
	public void incrementAchievement(String achievementId, int numsteps){
		if(isConnected()) Games.Achievements.increment(gclient, achievementId, numsteps);
	}
	// async call
	public void loadAchievements(boolean forceReload){		
		if(isConnected()){
			// Results arrive later on the callback and reach the listener as
			// onLoadAchievementsResult.
			PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(gclient, forceReload);
			result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {				
				@Override
				public void onResult(Achievements.LoadAchievementsResult aResult) {
					onGameEvent("onLoadAchievementsResult", JsonUtil.toJSON(aResult));					
				}
			});
		}
	}
		
	public void revealAchievement(String achievementID){
		if(isConnected()) Games.Achievements.reveal(gclient, achievementID);
	}
		
	public void setAchievementsSteps(String achievementID, int numsteps){
		if(isConnected()) Games.Achievements.setSteps(gclient, achievementID, numsteps);
	}
	
	
	//LeaderBoard
	
	public void loadLeaderboardsMetadata(boolean forceReload){
		if(isConnected()){
			Games.Leaderboards.loadLeaderboardMetadata(gclient, forceReload).setResultCallback(new ResultCallback<Leaderboards.LeaderboardMetadataResult>() {
			
				@Override
				public void onResult(Leaderboards.LeaderboardMetadataResult metadataResult) {
					onGameEvent("onLeaderboardMetadataResult", JsonUtil.toJSON(metadataResult));
					
				}
			});
		}
	}
	
	/**
	 * maxResults is saved before the request so a later loadMoreLeaderboardScores uses the same
	 * page size; the result replaces lastScoreBuffer.
	 */
	public void loadTopLeaderboardScores(String leaderboardID, int leaderboardStart, int leaderboardCollection, int maxResults, boolean forceReload){
		if(isConnected()){
			lastMaxScoreSize = maxResults;
			Games.Leaderboards.loadTopScores(gclient, leaderboardID, 
							   leaderboardStart, leaderboardCollection, maxResults, forceReload).setResultCallback(new ScoreLoadResultCallback("onLoadLeaderboardTopScores"));
		}
	}
	
	public void loadUserCenterLeaderboardScores(String leaderboardID, int leaderboardStart, int leaderboardCollection, int maxResults, boolean forceReload){
		if(isConnected()){
			lastMaxScoreSize = maxResults;
			Games.Leaderboards.loadPlayerCenteredScores(gclient, leaderboardID, leaderboardStart, leaderboardCollection, maxResults, forceReload)
			.setResultCallback(new ScoreLoadResultCallback("onLoadLeaderboardUserCenterScores"));
		}
	}	
	
	
	/**
	 * Needs a buffer from an earlier top or player-centred load; with none, nothing happens. The
	 * new page again replaces lastScoreBuffer.
	 */
	public void loadMoreLeaderboardScores() {
		if(isConnected() && lastScoreBuffer != null){
			Games.Leaderboards.loadMoreScores(gclient, lastScoreBuffer, lastMaxScoreSize, 0).setResultCallback(new ScoreLoadResultCallback("onLoadMoreLeaderboardScores"));
		}	
	}   
	
	public void	submitLeaderboardScore(String leaderboardID, long score){
		if(isConnected()) Games.Leaderboards.submitScore(gclient, leaderboardID, score);
	}
	
	
	public void showLeaderboards(){
		if(isConnected()) startActivityForResult(ActivityList.Leaderboards, null);
	}
	
	public void showLeaderboard(String leaderboardID){
		if(isConnected()) {
			Bundle bundle = new Bundle();
			// The proxy activity receives this bundle under ActivityList.REQUEST_CODE_BUNDLE, so
			// key names here must match what it reads.
			bundle.putString("leaderboardID", leaderboardID);
			startActivityForResult(ActivityList.Leaderboard, bundle);
		}
	}
	
	// Events
	public void incrementEvent(String eventID, int incrementAmount){
		if(isConnected()) Games.Events.increment(gclient, eventID, incrementAmount);
	}
	
	public void loadEvents(boolean forceReload){
		if(isConnected()){
			Games.Events.load(gclient, forceReload)
			.setResultCallback(new ResultCallback<Events.LoadEventsResult>() {	
				@Override
				public void onResult(Events.LoadEventsResult eventsResult) {
					onGameEvent("onLoadEventsResult", JsonUtil.toJSON(eventsResult));					
				}
			});
		}
	}
	
	/**
	 * Reports under the same onLoadEventsResult name as loadEvents, so the listener cannot tell
	 * the two calls apart by event name.
	 */
	public void loadEvent(String eventID, boolean forceReload){
		if(isConnected()){
			Games.Events.loadByIds(gclient, forceReload, eventID).setResultCallback(new ResultCallback<Events.LoadEventsResult>() {
				@Override
				public void onResult(Events.LoadEventsResult eventsResult) {
					onGameEvent("onLoadEventsResult", JsonUtil.toJSON(eventsResult));
				}
			});
		}
	}
	
	//Quest
	public void loadQuest(String id, boolean forceReload) {
		if(isConnected()){
			// Shares the onLoadQuestsResult event name with loadQuests.
			Games.Quests.loadByIds(gclient, forceReload, id).setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {
				@Override
				public void onResult(Quests.LoadQuestsResult result) {
					onGameEvent("onLoadQuestsResult", JsonUtil.toJSON(result));
				}
			});
		}
	}
	
	public void loadQuests(int[] questSelectors, int sortOrder, boolean forceReload) {
		if(isConnected()){
			Games.Quests.load(gclient, questSelectors, sortOrder, forceReload).setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {
				@Override
				public void onResult(Quests.LoadQuestsResult result) {
					onGameEvent("onLoadQuestsResult", JsonUtil.toJSON(result));
				}
			});
		}
	}
	
	public void acceptQuest(String questId) {
		if(isConnected()){
			Games.Quests.accept(gclient, questId).setResultCallback(new ResultCallback<Quests.AcceptQuestResult>() {
				@Override
				public void onResult(Quests.AcceptQuestResult result) {
					onGameEvent("onAcceptQuestResult", JsonUtil.toJSON(result));
				}
			});
		}
	}
	
	public void claimQuest(String questId, String milestoneId) {
		if(isConnected()){
			Games.Quests.claim(gclient, questId, milestoneId).setResultCallback(new ResultCallback<Quests.ClaimMilestoneResult>() {
				@Override
				public void onResult(Quests.ClaimMilestoneResult result) {
					onGameEvent("onClaimQuestResult", JsonUtil.toJSON(result));					
				}
			});
		}
	}
	
	public void showQuests(int[] questSelectors) {
		if(isConnected()){
			Bundle bundle = new Bundle();
			// questSelectors goes into the bundle unchanged, and a null array is stored as null.
			bundle.putIntArray("quests", questSelectors);
			startActivityForResult(ActivityList.Quests, bundle);
		}
	}
	
	public void showQuest(String questID) {
		if(isConnected()){
			Bundle bundle = new Bundle();
			bundle.putString("questID", questID);
			startActivityForResult(ActivityList.Quest, bundle);
		}
	}
	
	//Snapshot
	public void showSnapshots(String title, boolean allowAdd, boolean allowDelete, int maxCount) {
		if(isConnected()){
			
			// Passes the snapshot screen's title, add and delete permissions and maximum count to
			// the proxy activity.
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putBoolean("allowAdd", allowAdd);
			bundle.putBoolean("allowDelete", allowDelete);
			bundle.putInt("maxCount", maxCount);
			
			startActivityForResult(ActivityList.Snapshots, bundle);
		}
	}
	
	public void loadSnapshots(boolean forceReload){
		if(isConnected()){
			Games.Snapshots.load(gclient, forceReload)
			.setResultCallback(new ResultCallback<Snapshots.LoadSnapshotsResult>() {
				
				@Override
				public void onResult(Snapshots.LoadSnapshotsResult lresult) {
					onGameEvent("onLoadSnapshotsResult", JsonUtil.toJSON(lresult));
					
				}
			}) ;
		}
	}

	public void openSnapshot(String fileName, boolean createIfNotFound, int conflictPolicy) {
		if(isConnected()){
			// The new snapshot only becomes current when the callback runs, so writeSnapshot or
			// readSnapshot called before onOpenSnapshotResult arrives still sees the previous
			// snapshot, or null.
			PendingResult<Snapshots.OpenSnapshotResult> snapshots = Games.Snapshots.open(gclient, fileName, createIfNotFound, conflictPolicy);
			snapshots.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
				
				@Override
				public void onResult(Snapshots.OpenSnapshotResult lResult) {
					// The kept snapshot is discarded and replaced by whatever this result holds;
					// writeSnapshot and readSnapshot work on it.
					if(snapshot != null) Games.Snapshots.discardAndClose(gclient, snapshot);
					snapshot = lResult.getSnapshot();
					onGameEvent("onOpenSnapshotResult", JsonUtil.toJSON(lResult));
				}
			});			
		}
	}
	
	/**
	 * snapshotPath names an image file decoded as the cover image. If no snapshot is open or that
	 * file is missing, no commit happens and a locally built result is reported instead.
	 */
	public void writeSnapshot(final String snapshotPath, byte[] gameContent){
		if(isConnected()){
			File file = new File(snapshotPath);			
			if(snapshot == null || !file.exists() ){
				//Call back here
				Snapshots.CommitSnapshotResult result = new Snapshots.CommitSnapshotResult() {					
					@Override
					public Status getStatus() {
						// Status 4003 with a message that says which precondition failed; the null
						// check runs when the status is read, inside JsonUtil.toJSON.
						return new Status(4003,(snapshot == null) ? "snapshot not opened" : "fail:" + snapshotPath + " not exists");
					}					
					@Override
					public SnapshotMetadata getSnapshotMetadata() {
						return null;
					}
				};
				
				// Reported under the same event name as a real commit, so the listener handles
				// both through one path.
				onGameEvent("onWriteSnapshotResult", JsonUtil.toJSON(result));
				return;
			}
			
			// Contents are written before the commit, and the metadata description records the
			// current time as text.
			snapshot.getSnapshotContents().writeBytes(gameContent);
			SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
			        .setCoverImage(BitmapFactory.decodeFile(snapshotPath))
			        .setDescription("Modified: " + Calendar.getInstance().getTime())
			        .build();
			
			Games.Snapshots.commitAndClose(gclient, snapshot, metadataChange)
			.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {	
				@Override
				public void onResult(Snapshots.CommitSnapshotResult lResult) {
					onGameEvent("onWriteSnapshotResult", JsonUtil.toJSON(lResult));
				}
			});
			// Cleared right after commitAndClose is requested, so the next write or read needs a
			// fresh openSnapshot.
			snapshot = null;
		}
	}
	
	/**
	 * Returns the full contents of the open snapshot. It returns null when no snapshot is open,
	 * when its contents are closed, or when reading throws an IOException, which is printed.
	 */
	public byte[] readSnapshot() {
		try {
			if(snapshot == null || snapshot.getSnapshotContents().isClosed())
				new Exception("snapshot not opened or is closed error");
			else
				return snapshot.getSnapshotContents().readFully();
			
		} catch (IOException e) {			
			e.printStackTrace();
		}
		
		return null;
	}		
	
	
	
	
	//Real-Time Multiplayer
	public void createAutoMatchRoom(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask){
		if(isConnected()){
			// The room outcome goes to the RTGameListener that createConfig attaches, not to a
			// callback here.
			Games.RealTimeMultiplayer.create(getApiClient(), createConfig(minAutoMatchPlayers, maxAutoMatchPlayers, exclusiveBitMask).build());
		}
	}
	
	/**
	 * The settings are kept in inviteGameBundle so onInviteRealTimePlayerResult can rebuild the
	 * same room config once players are picked. Unlike most methods here, this one does not check
	 * the connection first.
	 */
	public void showInvitePanel(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask, boolean allowAutomatch){
		inviteGameBundle = new Bundle();
		inviteGameBundle.putInt("min_automatch_players", minAutoMatchPlayers);
		inviteGameBundle.putInt("max_automatch_players", maxAutoMatchPlayers);
		inviteGameBundle.putBoolean("allowAutomatch", allowAutomatch);
		inviteGameBundle.putLong("exclusiveBitMask", exclusiveBitMask);		
		startActivityForResult(ActivityList.InviteRealTimePlayer, inviteGameBundle);
	}
	
	public void showRoomWaitingPanel(int minParticipantsToStart){
		// Needs a room stored through setRoom; without one the waiting screen is not shown.
		if(room != null){
			Bundle bundle = new Bundle();
			bundle.putInt("minToStart", minParticipantsToStart);
			startActivityForResult(ActivityList.RoomWaiting, bundle);
		}
	}
	
	public void showInvitationInbox(){
		startActivityForResult(ActivityList.RealTimeInvitations, null);
	}
	
	public void declineInvitation(String invitationId){
		if(isConnected())
			Games.RealTimeMultiplayer.declineInvitation(gclient, invitationId);
	}
	
	public void dismissInvitation(String invitationId){
		if(isConnected())
			Games.RealTimeMultiplayer.dismissInvitation(gclient, invitationId);
	}
	
	/**
	 * Joining uses one fresh RTGameListener for room updates, messages and status, just as
	 * createConfig does.
	 */
	public void acceptInviteToRoom(String invitationId) {
		if(isConnected()){
			RTGameListener listener = new RTGameListener();
			RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(listener);
			roomConfigBuilder.setInvitationIdToAccept(invitationId)
			   .setMessageReceivedListener(listener)
			   .setRoomStatusUpdateListener(listener);
			
			Games.RealTimeMultiplayer.join(gclient, roomConfigBuilder.build());
		}
	}
	
	public void leaveRoom(){
		if(room != null){
			// A new RTGameListener gets the leave callback. The room field is not cleared here, so
			// showRoomWaitingPanel still sees the old room until setRoom changes it.
			Games.RealTimeMultiplayer.leave(gclient, new RTGameListener(), room.getRoomId());
		}
	}
	
	/**
	 * Returns -1 when not connected, otherwise the token the API returns. Delivery is later
	 * reported as onRealTimeMessageSent with status, tokenID and recipientParticipantID.
	 */
	public int sendReliableMessage(byte[] messageData, String roomId, String recipientParticipantId){
		if(!isConnected()) return -1;		
		
		return Games.RealTimeMultiplayer.sendReliableMessage(gclient, new RealTimeMultiplayer.ReliableMessageSentCallback(){
			@Override
			public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
                JSONObject obj = new JSONObject();  
                try {
					obj.put("status", statusCode);
					obj.put("tokenID", tokenId);  
					obj.put("recipientParticipantID", recipientParticipantId);  
				} catch (JSONException e) {
					// A JSON failure is only printed, and the event is still sent with whatever
					// fields were set.
					e.printStackTrace();
				}
                onGameEvent("onRealTimeMessageSent", obj);				
			}
		}, messageData, roomId, recipientParticipantId);
	}
			
	public int	sendUnreliableMessage(byte[] messageData, String roomId, String[] recipientParticipantIds){
		if(!isConnected()) return -1;
		
		// A null recipient array sends to every other participant; otherwise the array is copied
		// into the list the API takes.
		if(recipientParticipantIds != null){
			ArrayList<String> ids = new ArrayList<String>();
			for(String id : recipientParticipantIds)
				ids.add(id);
			
			return Games.RealTimeMultiplayer.sendUnreliableMessage(gclient, messageData, roomId, ids);
		}
		
		return Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(gclient, messageData, roomId);
	}
		
	
	
	
	public void acceptTurnBasedInvitation(String invitationId){
		if(isConnected())
			Games.TurnBasedMultiplayer.acceptInvitation(gclient, invitationId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {				
				@Override
				public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
					onGameEvent("onInitiateMatchResult", JsonUtil.toJSON(result));
					
				}
			});
	}
	
	public void cancelTurnBasedMatch(String matchId){
		if(isConnected())
			Games.TurnBasedMultiplayer.cancelMatch(gclient, matchId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {				
				@Override
				public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
					onGameEvent("onCancelMatchResult", JsonUtil.toJSON(result));				
				}
			});
	}
	
	/**
	 * The public entry point with no invited players; the package-private overload does the work
	 * without its own connection check.
	 */
	public void createTurnBasedMatch(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask){
		if(isConnected())
			createTurnBasedMatch(minAutoMatchPlayers, maxAutoMatchPlayers, exclusiveBitMask, null);
	}
	
	public void declineTurnBasedInvitation(String invitationId){
		if(isConnected())
			Games.TurnBasedMultiplayer.declineInvitation(gclient, invitationId);
	}
	
	public void dismissTurnBasedInvitation(String invitationId){
		if(isConnected())
			Games.TurnBasedMultiplayer.dismissInvitation(gclient, invitationId);
	}
	
	public void dismissTurnBasedMatch(String matchId){
		if(isConnected())
			Games.TurnBasedMultiplayer.dismissMatch(gclient, matchId);
	}
	
	
	
	public void finishTurnBasedMatch(String matchId, byte[] matchData){
		if(isConnected())
			Games.TurnBasedMultiplayer.finishMatch(gclient, matchId, matchData).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {				
				@Override
				public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
					onGameEvent("onUpdateMatchResult", JsonUtil.toJSON(result));					
				}
			});
	}	
	
	public void showTurnBasedMatches(){
		startActivityForResult(ActivityList.TurnBasedMatches, null);
	}
	
	
	
	public int getMaxTurnBasedMatchDataSize(){
		// Gives 128 when not connected, otherwise the size the service reports.
		return (!isConnected()) ? 128 : Games.TurnBasedMultiplayer.getMaxMatchDataSize(gclient);		
	}
	
	public void leaveTurnBasedMatch(String matchId){
		if(isConnected())
			Games.TurnBasedMultiplayer.leaveMatch(gclient, matchId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {				
				@Override
				public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
					onGameEvent("onLeaveMatchResult", JsonUtil.toJSON(result));					
				}
			});
	}
	
	
	public void leaveTurnBasedMatchDuringTurn(String matchId, String pendingParticipantId){
		if(isConnected())
			Games.TurnBasedMultiplayer.leaveMatchDuringTurn(gclient, matchId, pendingParticipantId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {				
				@Override
				public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
					onGameEvent("onLeaveMatchResult", JsonUtil.toJSON(result));					
				}
			});
	}
	
	public void showTurnBasedInvitations(int minPlayers, int maxPlayers, long exclusiveBitMask, boolean allowAutomatch){
		if(isConnected()){
			Bundle bundle = new Bundle();
			bundle.putInt("min_automatch_players", minPlayers);
			bundle.putInt("max_automatch_players", maxPlayers);
			bundle.putBoolean("allowAutomatch", allowAutomatch);
			bundle.putLong("mask", exclusiveBitMask);
			startActivityForResult(ActivityList.InviteTurnBasedPlayer, bundle);
		}
	}
	
	public void loadTurnBasedMatch(String matchId){
		if(isConnected())
			Games.TurnBasedMultiplayer.loadMatch(gclient, matchId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {				
				@Override
				public void onResult(TurnBasedMultiplayer.LoadMatchResult result) {
					onGameEvent("onLoadMatchResult", JsonUtil.toJSON(result));					
				}
			});
	}			
	
	public void loadTurnBasedMatchByStatus(int[] matchTurnStatuses, int invitationSortOrder){
		if(isConnected())
		{
			
			// -1 selects the overload without a sort order; any other value is passed through as
			// the sort order.
			if(invitationSortOrder == -1)
				Games.TurnBasedMultiplayer.loadMatchesByStatus(gclient, matchTurnStatuses).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {				
					@Override
					public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
						onGameEvent("onLoadMatchesResult", JsonUtil.toJSON(result));
					}
				});
			else
				Games.TurnBasedMultiplayer.loadMatchesByStatus(gclient, invitationSortOrder, matchTurnStatuses).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {				
					@Override
					public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
						onGameEvent("onLoadMatchesResult", JsonUtil.toJSON(result));
					}
				});
		}
	}
			
			
	public void rematchTurnBasedGame(String matchID){
		if(isConnected())
			Games.TurnBasedMultiplayer.rematch(gclient, matchID).setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {				
				@Override
				public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
					onGameEvent("onInitiateMatchResult", JsonUtil.toJSON(result));					
				}
			});
	}
			
	public void takeTurnBasedTurn(String matchId, byte[] matchData, String pendingParticipantId){
		if(isConnected())
			Games.TurnBasedMultiplayer.takeTurn(gclient, matchId, matchData, pendingParticipantId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {				
				@Override
				public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
					onGameEvent("onUpdateMatchResult", JsonUtil.toJSON(result));					
				}
			});
	}			

	
	
	//GoogleApiClient callbacks
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		//keep the result for later use; sign-in errors are resolved through the proxy activity
		connectionResult = result;
		// Only a SIGN_IN_REQUIRED failure that has a resolution opens the proxy activity; every
		// other failure is reported as onConnectFailed with the result as JSON.
		if(result.hasResolution() && connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)
			startActivityForResult(ActivityList.Resolution, null);		
		else 
			onGameEvent("onConnectFailed", JsonUtil.toJSON(result));
	}
		
	@Override
	public void onConnected(Bundle connectionHint) {
		// The listeners are registered on each successful connect, including the reconnect after a
		// suspension, before onConnectSuccess is sent.
		Games.Quests.registerQuestUpdateListener(gclient, this);
		Games.Invitations.registerInvitationListener(gclient, this);
		Games.TurnBasedMultiplayer.registerMatchUpdateListener(gclient, this);
		
		onGameEvent("onConnectSuccess", JsonUtil.toJSON(connectionHint));
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		//reconnect right away when the connection is suspended
		gclient.connect();
		// The cause code is sent as plain text, for example "2" for cause 2.
		onGameEvent("onConnectionSuspended", ""+cause);
	}	

	//QuestUpdateListener
	@Override
	public void onQuestCompleted(Quest quest) {
		onGameEvent("onQuestCompleted", JsonUtil.toJSON(quest));
	}
	
	//com.google.android.gms.games.multiplayer.OnInvitationReceivedListener
	@Override
	public void onInvitationReceived(Invitation invitation) {
		onGameEvent("onInvitationReceived", JsonUtil.toJSON(invitation));		
	}
		
	@Override
	public void onInvitationRemoved(String invitationId) {
		onGameEvent("onInvitationRemoved", invitationId);		
	}	

	@Override
	public void onTurnBasedMatchReceived(TurnBasedMatch match) {
		onGameEvent("onTurnBasedMatchReceived", JsonUtil.toJSON(match));
		
	}
	
	@Override
	public void onTurnBasedMatchRemoved(String matchId) {
		onGameEvent("onTurnBasedMatchRemoved", matchId);
		
	}

	/**
	 * Rebuilds the auto-match config from inviteGameBundle and invites the chosen players. Any of
	 * three conditions cancels: a result code other than OK, no player list, or no saved bundle.
	 * Example: a cancelled screen gives RESULT_CANCELED, 0, so the listener gets
	 * onRoomCreatedCancel with "0".
	 */
	void onInviteRealTimePlayerResult(int resultCode, ArrayList<String> players){		
		if(!isConnected())
			return;
		
		if(resultCode != Activity.RESULT_OK || players == null || inviteGameBundle == null){
			inviteGameBundle = null;
			onGameEvent("onRoomCreatedCancel", ""+resultCode);
		}	
		else{
			int minAutoMatchPlayers = inviteGameBundle.getInt("min_automatch_players");
			int maxAutoMatchPlayers = inviteGameBundle.getInt("max_automatch_players");
			// These key names must match what showInvitePanel put into the bundle.
			long exclusiveBitMask = inviteGameBundle.getLong("exclusiveBitMask");
			
			Games.RealTimeMultiplayer.create(getApiClient(), createConfig(minAutoMatchPlayers, maxAutoMatchPlayers, exclusiveBitMask)
											.addPlayersToInvite(players).build());
			// Cleared so a later result cannot reuse settings from this invite.
			inviteGameBundle = null;
		}
	}
	
	//IGameListener Forward
	void onGameEvent(String event, Object obj){
		// Events go nowhere when no listener is set. Every event uses code -1, and a null payload
		// is sent as the text "null".
		if(listener != null)
			listener.onGameEvent(-1, event, obj == null ? "null" : obj.toString());
	}
	
	/**
	 * Does not check the connection itself, so callers must do that first. invitees may be null,
	 * which leaves the match as auto-match only.
	 */
	void createTurnBasedMatch(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask, ArrayList<String> invitees)
	{
		TurnBasedMatchConfig.Builder tbmc = TurnBasedMatchConfig.builder()
		        .setAutoMatchCriteria(TurnBasedMatchConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, exclusiveBitMask));
		
		if(invitees != null)
			tbmc.addInvitedPlayers(invitees);
		
		Games.TurnBasedMultiplayer.createMatch(gclient,tbmc.build())
		.setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
			
			@Override
			public void onResult(TurnBasedMultiplayer.InitiateMatchResult lresult) {
				onGameEvent("onInitiateMatchResult", JsonUtil.toJSON(lresult));
				
			}
		});
	}	
	
	/**
	 * The request code goes both into the intent extra and into the activity request, so the proxy
	 * and the result path both see which screen was asked for. contextActivity must be set first.
	 */
	void startActivityForResult(int requestCode, Bundle data){
		Intent intent = new Intent();
		intent.setClass(contextActivity, UnityProxyActivity.class);
		intent.putExtra(ActivityList.REQUEST_CODE_KEY, requestCode);
		if(data != null) intent.putExtra(ActivityList.REQUEST_CODE_BUNDLE, data);
		contextActivity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * One RTGameListener serves as room update, message and status listener. The builder is
	 * returned unbuilt so callers can add players before build.
	 */
	RoomConfig.Builder createConfig(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask){
		RTGameListener rtlistener = new RTGameListener();
		Bundle am = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, exclusiveBitMask);
		
		RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(rtlistener);
		roomConfigBuilder.setAutoMatchCriteria(am);
		roomConfigBuilder.setMessageReceivedListener(rtlistener);
		roomConfigBuilder.setRoomStatusUpdateListener(rtlistener);		
		
		return roomConfigBuilder;
	}
	
	
	//Call back impl
	class ScoreLoadResultCallback implements ResultCallback<Leaderboards.LoadScoresResult> {
		/**
		 * Name under which results of this load are sent to the listener.
		 */
		private String eventName;
		
		public  ScoreLoadResultCallback(String eventName){
			this.eventName = eventName;
		}
		
		@Override
		public void onResult(Leaderboards.LoadScoresResult lResult) {
			// The previous buffer is released before it is replaced, so only the latest page stays
			// held, and loadMoreLeaderboardScores always continues from it.
			if(lastScoreBuffer != null) lastScoreBuffer.release();
			lastScoreBuffer = lResult.getScores();
			onGameEvent(eventName, JsonUtil.toJSON(lResult));			
		}
    }

}
