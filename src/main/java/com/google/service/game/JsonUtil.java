/*
 * Converts Google Play Games and Play services results and entities into org.json values so they
 * can be passed on as JSON text. Most overloads of toJSON copy getter values into a new JSONObject
 * under fixed keys and call the matching overload for nested values, so a loaded match nests its
 * status, match, participants and their results. Result wrappers write a "status" object first,
 * and the list-loading ones add their list only when the status code is STATUS_OK. The class holds
 * no state, and each call builds new objects.
 */
package com.google.service.game;

import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Game;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerEntity;
import com.google.android.gms.games.PlayerLevel;
import com.google.android.gms.games.PlayerLevelInfo;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All JSONObject overloads except the Status one return an empty object for null input, so a
 * missing nested entity shows up as {} under its key rather than as an absent key. A JSONException
 * is printed and swallowed, and the object keeps the fields put before it. With Android's
 * org.json, put fails only on a null key or a NaN or infinite number.
 */
public class JsonUtil {
	
	/**
	 * There is no null guard here, so callers must pass a non-null Status; every result wrapper
	 * below passes getStatus() straight in.
	 */
	public static JSONObject toJSON(Status status) {
		JSONObject object = new JSONObject();
		try {
			object.put("statusCode", status.getStatusCode());
			object.put("statusMessage", status.getStatusMessage());
			object.put("hasResolution", status.hasResolution());
			object.put("isCanceled", status.isCanceled());
			object.put("isInterrupted", status.isInterrupted());
			object.put("isSuccess", status.isSuccess());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Level info is nested through the PlayerLevelInfo overload. Any getter that returns null
	 * drops its key, because put with a null value removes the mapping instead of storing JSON
	 * null.
	 */
	public static JSONObject toJSON(Player player) {
		JSONObject object = new JSONObject();
		if(player!=null){
			try {
				object.put("lastPlayedWithTimestamp", player.getLastPlayedWithTimestamp());				
				object.put("retrievedTimestamp", player.getRetrievedTimestamp());
				object.put("bannerImageLandscapeUrl", player.getBannerImageLandscapeUrl());
				object.put("bannerImageLandscapeUri", player.getBannerImageLandscapeUri());
				object.put("bannerImagePortraitUrl", player.getBannerImagePortraitUrl());
				object.put("bannerImagePortraitUri", player.getBannerImagePortraitUri());
				object.put("displayName", player.getDisplayName());
				object.put("hiResImageUrl", player.getHiResImageUrl());
				object.put("hiResImageUri", player.getHiResImageUri());
				object.put("iconImageUrl", player.getIconImageUrl());
				object.put("iconImageUri", player.getIconImageUri());
				object.put("levelInfo", toJSON(player.getLevelInfo()));
				object.put("name", player.getName());
				object.put("playerID", player.getPlayerId());
				object.put("title", player.getTitle());
				object.put("isMuted", player.isMuted());
				// The two image flags are read only from a PlayerEntity, so a Player of another
				// implementation gets no "hasHiResImage" or "hasIconImage" keys.
				if(player instanceof PlayerEntity)
				{
					PlayerEntity pEntity = (PlayerEntity)player;
					object.put("hasHiResImage", pEntity.hasHiResImage());
					object.put("hasIconImage", pEntity.hasIconImage());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	/**
	 * The current and next levels go through the PlayerLevel overload, so a null level appears as
	 * an empty object rather than a missing key.
	 */
	public static JSONObject toJSON(PlayerLevelInfo info) {
		JSONObject object = new JSONObject();
		if(info!=null){
			try {
				object.put("currentXpTotal", info.getCurrentXpTotal());
				object.put("lastLevelUpTimeStamp", info.getLastLevelUpTimestamp());
				object.put("currentLevel", toJSON(info.getCurrentLevel()));
				object.put("nextLevel", toJSON(info.getNextLevel()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	/**
	 * A level is written as its number plus the XP range, minXp to maxXp, that belongs to it.
	 */
	public static JSONObject toJSON(PlayerLevel info) {
		JSONObject object = new JSONObject();
		if(info!=null){
			try {
				object.put("levelNumber", info.getLevelNumber());
				object.put("maxXp", info.getMaxXp());
				object.put("minXp", info.getMinXp());				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * The result is not filtered on success: a failed connection is written the same way, with its
	 * error code, message and resolution flag.
	 */
	public static JSONObject toJSON(ConnectionResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("errorCode", obj.getErrorCode());
				object.put("errorMessage", obj.getErrorMessage());
				object.put("isSuccess", obj.isSuccess());
				object.put("hasResolution", obj.hasResolution());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	public static JSONObject toJSON(Achievement obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				// Step counts are read only for TYPE_INCREMENTAL achievements, so for any other
				// type the four step keys are absent and readers must check "type" before using
				// them.
				if(obj.getType() == Achievement.TYPE_INCREMENTAL){
					object.put("currentSteps", obj.getCurrentSteps());
					object.put("totalSteps", obj.getTotalSteps());
					object.put("formattedCurrentSteps", obj.getFormattedCurrentSteps());
					object.put("formattedTotalSteps", obj.getFormattedTotalSteps());
				}
				object.put("state", obj.getState());
				object.put("type", obj.getType());
				object.put("xpValue", obj.getXpValue());
				object.put("achievementID", obj.getAchievementId());
				object.put("description", obj.getDescription());
				object.put("name", obj.getName());
				// A null player yields an empty object under "player", not a missing key.
				object.put("player", toJSON(obj.getPlayer()));
				object.put("revealedImageUri", obj.getRevealedImageUri());
				object.put("revealedImageUrl", obj.getRevealedImageUrl());
				object.put("unlockedImageUri", obj.getUnlockedImageUri());
				object.put("unlockedImageUrl", obj.getUnlockedImageUrl());				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * "rowScore" carries the raw numeric score, while "displayRank" and "displayScore" hold the
	 * formatted strings. The score holder is nested as a full player object.
	 */
	public static JSONObject toJSON(LeaderboardScore obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("rank", obj.getRank());
				object.put("rowScore", obj.getRawScore());
				object.put("timestamp", obj.getTimestampMillis());
				object.put("displayRank", obj.getDisplayRank());
				object.put("displayScore", obj.getDisplayScore());
				object.put("scoreHolder", toJSON(obj.getScoreHolder()));
				object.put("scoreHolderDisplayName", obj.getScoreHolderDisplayName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	
	
	/**
	 * Holds the raw and display forms of the player's rank and score for one collection and time
	 * span; "rowPlayerScore" carries the raw value.
	 */
	public static JSONObject toJSON(LeaderboardVariant obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("collection", obj.getCollection());
				object.put("numScores", obj.getNumScores());
				object.put("playerRank", obj.getPlayerRank());
				object.put("rowPlayerScore", obj.getRawPlayerScore());
				object.put("timeSpan", obj.getTimeSpan());
				object.put("displayPlayerRank", obj.getDisplayPlayerRank());
				object.put("displayPlayerScore", obj.getDisplayPlayerScore());
				object.put("hasPlayerInfo", obj.hasPlayerInfo());
				object.put("playerScoreTag", obj.getPlayerScoreTag());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * The game is nested in full, and variants are added in getVariants() order. Each nested
	 * overload catches its own JSONException, and JSONArray.put of an object does not throw, so a
	 * failing variant loses only its own fields.
	 */
	public static JSONObject toJSON(Leaderboard obj) {
		JSONObject object = new JSONObject();
		try {
			if(obj!=null){
				object.put("scoreOrder", obj.getScoreOrder());
				object.put("displayName", obj.getDisplayName());
				object.put("game", toJSON(obj.getGame()));
				object.put("iconImageUri", obj.getIconImageUri());
				object.put("iconImageUrl", obj.getIconImageUrl());
				object.put("leaderboardID", obj.getLeaderboardId());
				JSONArray jArray = new JSONArray();
				for(LeaderboardVariant lbv:obj.getVariants())
				{
					jArray.put(toJSON(lbv));
				}
				object.put("variants", jArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * The Leaderboard, Invitation and TurnBasedMatch overloads nest this whole object, whereas the
	 * SnapshotMetadata overload stores only the application ID.
	 */
	public static JSONObject toJSON(Game obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try{
				object.put("achievementTotalCount", obj.getAchievementTotalCount());
				object.put("leaderboardCount", obj.getLeaderboardCount());
				object.put("applicationID", obj.getApplicationId());
				object.put("description", obj.getDescription());
				object.put("developerName", obj.getDeveloperName());
				object.put("displayName", obj.getDisplayName());
				object.put("featuredImageUri", obj.getFeaturedImageUri());
				object.put("featuredImageUrl", obj.getFeaturedImageUrl());
				object.put("hiResImageUri", obj.getHiResImageUri());
				object.put("hiResImageUrl", obj.getHiResImageUrl());
				object.put("iconImageUri", obj.getIconImageUri());
				object.put("iconImageUrl", obj.getIconImageUrl());
				object.put("primaryCategory", obj.getPrimaryCategory());
				object.put("secondaryCategory", obj.getSecondaryCategory());
				object.put("themeColor", obj.getThemeColor());
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * For a non-OK code the key "achievements" is absent rather than an empty array, so readers
	 * must check "status" first.
	 */
	public static JSONObject toJSON(Achievements.LoadAchievementsResult obj) {
		JSONObject object = new JSONObject();
		try{
			if(obj!=null){
				object.put("status", toJSON(obj.getStatus()));
				if(obj.getStatus().getStatusCode()==GamesStatusCodes.STATUS_OK){
					JSONArray jArray = new JSONArray();			
					// The array keeps the order in which the buffer returns the achievements.
					for(Achievement ach:obj.getAchievements())
					{
						jArray.put(toJSON(ach));
					}
					object.put("achievements", jArray);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Leaderboard metadata is listed only for STATUS_OK, and each entry nests its game and
	 * variants.
	 */
	public static JSONObject toJSON(Leaderboards.LeaderboardMetadataResult obj) {
		JSONObject object = new JSONObject();
		try{
			if(obj!=null){
				object.put("status", toJSON(obj.getStatus()));
				if(obj.getStatus().getStatusCode()==GamesStatusCodes.STATUS_OK){
					JSONArray jArray = new JSONArray();
					for(Leaderboard lb:obj.getLeaderboards()){
						jArray.put(toJSON(lb));
					}
					object.put("leaderboards", jArray);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	/**
	 * For STATUS_OK this writes both the leaderboard and its page of scores, with the scores in
	 * getScores() order. For any other code only "status" is present.
	 */
	public static JSONObject toJSON(Leaderboards.LoadScoresResult obj) {
		JSONObject object = new JSONObject();
		try{
			if(obj!=null){
				object.put("status", toJSON(obj.getStatus()));
				if(obj.getStatus().getStatusCode()==GamesStatusCodes.STATUS_OK){
					JSONArray jArray = new JSONArray();
					Leaderboard lb = obj.getLeaderboard();
					for(LeaderboardScore score:obj.getScores()){
						jArray.put(toJSON(score));
					}
					object.put("leaderboard", toJSON(lb));
					object.put("scores", jArray);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Events go under the singular key "event" and only for STATUS_OK.
	 */
	public static JSONObject toJSON(Events.LoadEventsResult obj) {
		JSONObject object = new JSONObject();
		try{
			if(obj!=null){
				object.put("status", toJSON(obj.getStatus()));
				if(obj.getStatus().getStatusCode()==GamesStatusCodes.STATUS_OK){
					JSONArray jArray = new JSONArray();
					for(Event event:obj.getEvents()){
						jArray.put(toJSON(event));
					}
					object.put("event", jArray);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * "value" is the raw count and "formattedValue" its display string. The player is nested and
	 * becomes {} when null.
	 */
	public static JSONObject toJSON(Event obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("value", obj.getValue());
				object.put("visible", obj.isVisible());
				object.put("description", obj.getDescription());
				object.put("eventID", obj.getEventId());
				object.put("formattedValue", obj.getFormattedValue());
				object.put("iconImageUri", obj.getIconImageUri());
				object.put("iconImageUrl", obj.getIconImageUrl());
				object.put("name", obj.getName());
				object.put("player", toJSON(obj.getPlayer()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return object;
	}
	
	
	
	/**
	 * Quests are listed under "quests" only when the status code is STATUS_OK.
	 */
	public static JSONObject toJSON(Quests.LoadQuestsResult obj) {
		JSONObject object = new JSONObject();
		try{
			if(obj!=null){
				object.put("status", toJSON(obj.getStatus()));
				if(obj.getStatus().getStatusCode()==GamesStatusCodes.STATUS_OK){
					JSONArray jArray = new JSONArray();
					for(Quest quest:obj.getQuests()){
						jArray.put(toJSON(quest));
					}
					object.put("quests", jArray);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	/**
	 * Timestamps, state and type are copied as raw numbers, with no formatting or mapping to
	 * names.
	 */
	public static JSONObject toJSON(Quest obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("acceptedTimestamp", obj.getAcceptedTimestamp());
				object.put("endTimestamp", obj.getEndTimestamp());
				object.put("state", obj.getState());
				object.put("type", obj.getType());
				object.put("bannerImageUri", obj.getBannerImageUri());
				object.put("bannerImageUrl", obj.getBannerImageUrl());
				object.put("description", obj.getDescription());
				object.put("iconImageUri", obj.getIconImageUri());
				object.put("iconImageUrl", obj.getIconImageUrl());
				object.put("name", obj.getName());
				object.put("questID", obj.getQuestId());
				object.put("isEndingSoon", obj.isEndingSoon());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * The status code is not checked, so a failed accept still carries a "quest" key, which holds
	 * an empty object when getQuest() returns null.
	 */
	public static JSONObject toJSON(Quests.AcceptQuestResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("quest", toJSON(obj.getQuest()));
				object.put("status", toJSON(obj.getStatus()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * Same unfiltered shape as the accept result, plus the claimed milestone.
	 */
	public static JSONObject toJSON(Quests.ClaimMilestoneResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("quest", toJSON(obj.getQuest()));
				object.put("status", toJSON(obj.getStatus()));
				// The key is capitalized, unlike the other keys in this class, and readers must
				// match it exactly.
				object.put("Milestone", toJSON(obj.getMilestone()));				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * Progress is written as two raw numbers. A milestone at 3 of 10, for example, gives
	 * currentProgress 3 and targetProgress 10.
	 */
	public static JSONObject toJSON(Milestone obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("currentProgress", obj.getCurrentProgress());
				object.put("state", obj.getState());
				object.put("targetProgress", obj.getTargetProgress());
				object.put("eventID", obj.getEventId());
				object.put("milestoneID", obj.getMilestoneId());
				object.put("rewardData", obj.getCompletionRewardData());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * On a conflict, the snapshot returned by getSnapshot() and the conflicting one are both
	 * written, each with its metadata and contents.
	 */
	public static JSONObject toJSON(Snapshots.OpenSnapshotResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("status", toJSON(obj.getStatus()));
				// On a status other than OK or a conflict only "status" is written. A null
				// conflict ID leaves "conflictID" out.
				if(obj.getStatus().getStatusCode()==GamesStatusCodes.STATUS_OK || obj.getStatus().getStatusCode()==GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
					object.put("conflictID", obj.getConflictId());
					object.put("snapshot", toJSON(obj.getSnapshot()));
					Snapshot snapshot = obj.getConflictingSnapshot();
					// The null check keeps the key out entirely; passing null through the Snapshot
					// overload would instead put an empty object.
					if(snapshot!=null){
						object.put("conflictingSnapshot", toJSON(snapshot));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	/**
	 * Metadata is put first, so it survives even if reading the contents fails.
	 */
	public static JSONObject toJSON(Snapshot obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("metadata", toJSON(obj.getMetadata()));		
				SnapshotContents contents = obj.getSnapshotContents();
				try {
					// Contents are read only while still open. A closed contents object yields no
					// "content" key rather than an error.
					if(!contents.isClosed()){
						// readFully loads the whole payload into memory before encoding. The
						// DEFAULT flag adds line breaks to the Base64 text because NO_WRAP is not
						// set.
						object.put("content", Base64.encodeToString(contents.readFully(), Base64.DEFAULT));
					}			
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * Lists metadata entries, not opened snapshots, so none of them carries a "content" key.
	 */
	public static JSONObject toJSON(Snapshots.LoadSnapshotsResult obj) {
		JSONObject object = new JSONObject();
		try{
			if(obj!=null){
				object.put("status", toJSON(obj.getStatus()));
				if(obj.getStatus().getStatusCode()==GamesStatusCodes.STATUS_OK){
					JSONArray jArray = new JSONArray();
					for(SnapshotMetadata snapshot:obj.getSnapshots()){
						jArray.put(toJSON(snapshot));
					}
					object.put("snapshots", jArray);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * "snapshotID" is written whatever the status, so a failed delete still reports which snapshot
	 * was meant.
	 */
	public static JSONObject toJSON(Snapshots.DeleteSnapshotResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("status", toJSON(obj.getStatus()));
				object.put("snapshotID", obj.getSnapshotId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * Serializes snapshot metadata for both listings and commit results.
	 */
	public static JSONObject toJSON(SnapshotMetadata obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("lastModifiedTimestamp", obj.getLastModifiedTimestamp());
				object.put("playedTime", obj.getPlayedTime());
				object.put("progressValue", obj.getProgressValue());
				// The float ratio is widened to double. A NaN ratio would make put throw, leaving
				// out coverImageUri and every later field.
				object.put("coverImageAspectRatio", obj.getCoverImageAspectRatio());
				object.put("coverImageUri", obj.getCoverImageUri());
				object.put("coverImageUrl", obj.getCoverImageUrl());
				object.put("description", obj.getDescription());
				object.put("deviceName", obj.getDeviceName());
				// Game and owner are reduced to their IDs, which requires getGame() and getOwner()
				// to be non-null; neither call is guarded.
				object.put("game", obj.getGame().getApplicationId());
				object.put("owner", obj.getOwner().getPlayerId());
				object.put("snapshotID", obj.getSnapshotId());
				object.put("uniqueName", obj.getUniqueName());
				object.put("title", obj.getTitle());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	/**
	 * The status is not filtered, so the metadata is written even for a failed commit, as {} when
	 * getSnapshotMetadata() is null.
	 */
	public static JSONObject toJSON(Snapshots.CommitSnapshotResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("status", toJSON(obj.getStatus()));
				object.put("metadata", toJSON(obj.getSnapshotMetadata()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * Serializes an incoming real-time message with its sender and reliability flag.
	 */
	public static JSONObject toJSON(RealTimeMessage obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("isReliable", obj.isReliable());
				object.put("senderParticipantId", obj.getSenderParticipantId());
				// Each 3 bytes become 4 Base64 characters. A 5-byte payload, for example, gives 8
				// characters ending in one '=', followed by a line break from the DEFAULT flag.
				object.put("messageData", Base64.encodeToString(obj.getMessageData(), Base64.DEFAULT));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * The room status and variant are written as raw ints. Participants are written in full beside
	 * the plain ID list.
	 */
	public static JSONObject toJSON(Room obj) {
		JSONObject object = new JSONObject();
		try {
			if(obj!=null){
				object.put("autoMatchWaitEstimateSeconds", obj.getAutoMatchWaitEstimateSeconds());
				object.put("creationTimestamp", obj.getCreationTimestamp());
				object.put("status", obj.getStatus());
				object.put("variant", obj.getVariant());
				object.put("creatorId", obj.getCreatorId());
				object.put("description", obj.getDescription());
				object.put("participantIds", obj.getParticipantIds());
				JSONArray jArray = new JSONArray();
				for(Participant participant:obj.getParticipants()){
					jArray.put(toJSON(participant));
				}
				object.put("participants", jArray);
				object.put("roomId", obj.getRoomId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * The participant status is a raw int code. Both the URI and URL forms of each image are kept.
	 */
	public static JSONObject toJSON(Participant obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("status", obj.getStatus());
				object.put("isConnectedToRoom", obj.isConnectedToRoom());
				object.put("displayName", obj.getDisplayName());
				object.put("hiResImageUri", obj.getHiResImageUri());
				object.put("hiResImageUrl", obj.getHiResImageUrl());
				object.put("iconImageUri", obj.getIconImageUri());
				object.put("iconImageUrl", obj.getIconImageUrl());
				object.put("participantId", obj.getParticipantId());
				// A participant with no result yet gets an empty "result" object.
				object.put("result", toJSON(obj.getResult()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * Placing and result code are copied as raw ints, alongside the participant they belong to.
	 */
	public static JSONObject toJSON(ParticipantResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("placing", obj.getPlacing());
				object.put("result", obj.getResult());
				object.put("participantID", obj.getParticipantId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * The inviter goes through the Participant overload and the game is nested in full, so each
	 * invitation repeats the whole game metadata.
	 */
	public static JSONObject toJSON(Invitation obj) {
		JSONObject object = new JSONObject();
		try{
			if(obj!=null){
				object.put("availableAutoMatchSlots", obj.getAvailableAutoMatchSlots());
				object.put("creationTimestamp", obj.getCreationTimestamp());
				object.put("invitationType", obj.getInvitationType());
				object.put("variant", obj.getVariant());
				object.put("game",toJSON(obj.getGame()));
				object.put("invitationId", obj.getInvitationId());
				object.put("inviter", toJSON(obj.getInviter()));
				JSONArray jArray = new JSONArray();
				for(Participant participant:obj.getParticipants()){
					jArray.put(toJSON(participant));
				}
				object.put("participants", jArray);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object;
	}
	
	/**
	 * The copy is shallow: values are put unconverted, so a nested Bundle or array is stored as
	 * the object itself and not turned into JSON. A key whose value is null is dropped by put.
	 */
	public static JSONObject toJSON(Bundle obj) {
		JSONObject object = new JSONObject();
		try{
			if(obj!=null){
				for(String keyString: obj.keySet())
				{
					object.put(keyString, obj.get(keyString));
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Returns a Base64 String, not a JSONObject, and null for null input. Because put removes a
	 * key on null, a match with no data simply has no "data" key.
	 */
	public static String toJSON(byte[] data) {
		if(data == null){
			return null;
		}
		return Base64.encodeToString(data, Base64.DEFAULT);
	}
	
	/**
	 * Status and match are both written without checking the status code. A null match appears as
	 * {}.
	 */
	public static JSONObject toJSON(TurnBasedMultiplayer.InitiateMatchResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("status", toJSON(obj.getStatus()));
				object.put("match", toJSON(obj.getMatch()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * The match ID is written whatever the status, so a failed cancel still names its match.
	 */
	public static JSONObject toJSON(TurnBasedMultiplayer.CancelMatchResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("status", toJSON(obj.getStatus()));
				object.put("matchID", obj.getMatchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * The update, leave and load results below share this status-plus-match shape and are not
	 * filtered by status either.
	 */
	public static JSONObject toJSON(TurnBasedMultiplayer.UpdateMatchResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("status", toJSON(obj.getStatus()));
				object.put("match", toJSON(obj.getMatch()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	public static JSONObject toJSON(TurnBasedMultiplayer.LeaveMatchResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("status", toJSON(obj.getStatus()));
				object.put("match", toJSON(obj.getMatch()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}	
	
	public static JSONObject toJSON(TurnBasedMultiplayer.LoadMatchResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("status", toJSON(obj.getStatus()));
				object.put("match", toJSON(obj.getMatch()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * Each bucket keeps the order returned by its getter. Invitations go through the Invitation
	 * overload, so a match and an invitation have different shapes.
	 */
	public static JSONObject toJSON(LoadMatchesResponse obj) {
		JSONObject object = new JSONObject();
		try {
			if(obj!=null){
				JSONArray cmArray = new JSONArray();
				for(TurnBasedMatch match:obj.getCompletedMatches()){
					cmArray.put(toJSON(match));
				}
				JSONArray tArray = new JSONArray();
				for(TurnBasedMatch match:obj.getTheirTurnMatches()){
					tArray.put(toJSON(match));
				}
				JSONArray mArray = new JSONArray();
				for(TurnBasedMatch match:obj.getMyTurnMatches()){
					mArray.put(toJSON(match));
				}
				JSONArray iArray = new JSONArray();
				for(Invitation invitation:obj.getInvitations()){
					iArray.put(toJSON(invitation));
				}
				// All four keys are always written for a non-null response, each holding an array
				// that may be empty.
				object.put("completedMatches", cmArray);
				object.put("invitations", iArray);
				object.put("myTurnMatches", mArray);
				object.put("theirTurnMatches", tArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * The status code is not checked, so the response buckets are written for any status.
	 */
	public static JSONObject toJSON(TurnBasedMultiplayer.LoadMatchesResult obj) {
		JSONObject object = new JSONObject();
		if(obj!=null){
			try {
				object.put("status", toJSON(obj.getStatus()));
				// Despite the key name, "match" holds the whole response object with its four
				// arrays, not a single match.
				object.put("match", toJSON(obj.getMatches()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	/**
	 * The null check is inside the try, which makes no difference here: null input still gives an
	 * empty object.
	 */
	public static JSONObject toJSON(TurnBasedMatch obj) {
		JSONObject object = new JSONObject();
		try {
			if(obj!=null){
				object.put("canRematch", obj.canRematch());
				object.put("availableAutoMatchSlots", obj.getAvailableAutoMatchSlots());
				object.put("creationTimestamp", obj.getCreationTimestamp());
				object.put("lastUpdatedTimestamp", obj.getLastUpdatedTimestamp());
				object.put("matchNumber", obj.getMatchNumber());
				object.put("status", obj.getStatus());
				object.put("turnStatus", obj.getTurnStatus());
				object.put("variant", obj.getVariant());
				object.put("version", obj.getVersion());
				object.put("isLocallyModified", obj.isLocallyModified());
				// The criteria Bundle is copied shallowly by the Bundle overload. A match without
				// criteria gets an empty object.
				object.put("autoMatchCriteria", toJSON(obj.getAutoMatchCriteria()));
				object.put("creatorId", obj.getCreatorId());
				// Match data becomes a Base64 string. Null data leaves the key out, because the
				// byte[] overload returns null.
				object.put("data", toJSON(obj.getData()));
				object.put("description", obj.getDescription());				
				// The describing participant is nested in full and becomes {} when null.
				object.put("descriptionParticipant", toJSON(obj.getDescriptionParticipant()));
				object.put("participantIds", obj.getParticipantIds());
				JSONArray pArray = new JSONArray();
				for(Participant p:obj.getParticipants()){
					pArray.put(toJSON(p));
				}
				object.put("participants", pArray);
				
				object.put("pendingParticipantId", obj.getPendingParticipantId());
				object.put("matchId", obj.getMatchId());
				object.put("lastUpdaterId", obj.getLastUpdaterId());
				// Previous match data follows the same Base64 rule. IDs such as rematchId that are
				// null drop their key.
				object.put("previousMatchData", toJSON(obj.getPreviousMatchData()));
				object.put("rematchId", obj.getRematchId());
				object.put("game", toJSON(obj.getGame()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	
}
