// Stand-in for the PSGN server, the SDK maker's downloadable code, which is not served: it keeps what it is told in
// memory and answers from that. Its licence check always refuses and a purchase is never paid.
package com.quabelia.psgn.server;

import android.app.Activity;
import android.content.Context;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the PSGN calls from in-memory state. An add-achievement action adds its id, and a
 * leaderboard score is kept only when it beats that leaderboard's best. getDataImpl answers
 * leaderboard and expansion queries from that state and the static expansion catalogue, and calls
 * onFail when it has nothing to give or a lookup throws. Init reports ready at once and runs the
 * queued launch action. The current activity is set on start and cleared on pause of that same
 * activity.
 */
public class PSGNServer extends PSGN {
	private static JSONArray publicExpansions = new JSONArray();
	private static JSONArray privateExpansions = new JSONArray();
	
	//actions by name, with the parameters last given; a purchase is only recorded here, it is never paid
	public final Map<String, HashMap<String, Object>> actions = Collections.synchronizedMap(new LinkedHashMap<String, HashMap<String, Object>>());
	public final Map<String, HashMap<String, Object>> systemActions = Collections.synchronizedMap(new LinkedHashMap<String, HashMap<String, Object>>());
	public final Set<String> trackedActions = Collections.synchronizedSet(new HashSet<String>());
	public final Set<String> achievements = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, Integer> bestScores = Collections.synchronizedMap(new HashMap<String, Integer>());
	private JSONObject gamePlayerData = new JSONObject();
	
	/**
	 * Sets the catalogue of expansions the server offers
	 */
	public static void setExpansions(JSONArray publicExpansions, JSONArray privateExpansions) {
		PSGNServer.publicExpansions = publicExpansions;
		PSGNServer.privateExpansions = privateExpansions;
	}
	
	@Override
	protected void initImpl(Activity currentActivity) {
		setPSGNReady(true);
		if (getInstance().getReadyHandler() != null){
			getInstance().getReadyHandler().onComplete(new HashMap<String, Object>());
		}
		PSGN.doQueuedLaunchAction();
	}
	
	@Override
	protected void initServiceImpl(Context context) {
		if (getInstance().getServiceReadyHandler() != null){
			getInstance().getServiceReadyHandler().onComplete(new HashMap<String, Object>());
		}
	}
	
	@Override
	protected boolean doActionImpl(String function) {
		return doActionImpl(function, null, null);
	}
	
	@Override
	protected boolean doActionImpl(String function, HashMap<String, Object> parameterMap) {
		return doActionImpl(function, parameterMap, null);
	}
	
	@Override
	protected boolean doActionImpl(String function, HashMap<String, Object> parameterMap, String callBack) {
		actions.put(function, parameterMap);
		if (PSGNConst.PSGN_ADD_ACHIEVEMENT.equals(function)){
			achievements.add((String) parameterMap.get(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID));
		}else if (PSGNConst.PSGN_ADD_LEADERBOARD_SCORE.equals(function)){
			String leaderboard = (String) parameterMap.get(PSGNConst.HASH_VALUES_LEADERBOARD_ID);
			int score = (Integer) parameterMap.get(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE);
			Integer best = bestScores.get(leaderboard);
			if (best == null || score > best){
				bestScores.put(leaderboard, score);
			}
		}
		return true;
	}
	
	@Override
	protected void getDataImpl(String function, PSGNHandler callBack) {
		getDataImpl(function, new HashMap<String, Object>(), callBack);
	}
	
	@Override
	protected void getDataImpl(String function, HashMap<String, Object> parameterMap, PSGNHandler callBack) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		try {
			if (PSGNConst.PSGN_GET_LEADERBOARD_DATA.equals(function) &&
					bestScores.containsKey(parameterMap.get(PSGNConst.HASH_VALUES_LEADERBOARD_ID))){
				values.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID, parameterMap.get(PSGNConst.HASH_VALUES_LEADERBOARD_ID));
				values.put(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, bestScores.get(parameterMap.get(PSGNConst.HASH_VALUES_LEADERBOARD_ID)));
			}else if (PSGNConst.PSGN_GET_AVAILABLE_EXPANSIONS.equals(function)){
				JSONObject expansions = new JSONObject();
				expansions.put("public", ofType(publicExpansions, (String) parameterMap.get("type")));
				expansions.put("private", ofType(privateExpansions, (String) parameterMap.get("type")));
				values.put("expansions", expansions.toString());
			}else if (PSGNConst.PSGN_GET_EXPANSION.equals(function)){
				int id = Integer.parseInt((String) parameterMap.get("id"));
				JSONObject expansion = withId(publicExpansions, id);
				if (expansion == null){
					expansion = withId(privateExpansions, id);
				}
				if (expansion != null){
					values.put("expansion", expansion.toString());
				}
			}
		} catch (Exception e) {
			values.clear();
		}
		if (values.isEmpty()){
			callBack.onFail(values);
		}else{
			callBack.onComplete(values);
		}
	}
	
	private static JSONArray ofType(JSONArray expansions, String type) throws JSONException {
		JSONArray found = new JSONArray();
		for (int i = 0; i < expansions.length(); i++){
			if (expansions.getJSONObject(i).optString("type").equals(type)){
				found.put(expansions.getJSONObject(i));
			}
		}
		return found;
	}
	
	private static JSONObject withId(JSONArray expansions, int id) throws JSONException {
		for (int i = 0; i < expansions.length(); i++){
			if (expansions.getJSONObject(i).optInt("id", -1) == id){
				return expansions.getJSONObject(i);
			}
		}
		return null;
	}
	
	@Override
	protected boolean systemActionImpl(String actionName, HashMap<String, Object> parameterMap) {
		return systemActionImpl(actionName, parameterMap, null);
	}
	
	@Override
	protected boolean systemActionImpl(String actionName, HashMap<String, Object> parameterMap, String callback) {
		systemActions.put(actionName, parameterMap);
		return true;
	}
	
	@Override
	protected boolean trackActionImpl(String trackedAction) {
		trackedActions.add(trackedAction);
		return true;
	}
	
	@Override
	protected void activityStartedImpl(Activity activity, boolean hasBeenStarted) {
		setCurrentActivity(activity);
	}
	
	@Override
	protected void activityPausedImpl(Activity activity) {
		if (getCurrentActivity() == activity){
			setCurrentActivity(null);
		}
	}
	
	@Override
	protected synchronized JSONObject getGamePlayerDataImpl() {
		return gamePlayerData;
	}
	
	@Override
	protected synchronized void setGamePlayerDataImpl(JSONObject game_player_object) {
		gamePlayerData = game_player_object;
	}
	
	@Override
	protected void getRemoteGamePlayerDataImpl(PSGNHandler gamePlayerHandler) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("game_player_data", getGamePlayerDataImpl().toString());
		gamePlayerHandler.onComplete(values);
	}
	
	@Override
	protected void checkLicenseImpl(PSGNHandler callback) {
		callback.onFail(new HashMap<String, Object>());
	}
}
