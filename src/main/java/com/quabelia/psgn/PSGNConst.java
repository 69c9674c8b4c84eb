/*
 * Holds the constants shared by the PSGN code. They cover where to ask for newer servers, the
 * names of stored settings and properties, the keys of version replies and parameter maps, and the
 * names of server actions.
 */
package com.quabelia.psgn;

public class PSGNConst {
	//the PSGN host that is asked for newer servers; set by the system property "psgn.host"
	public static final String PSGN_DL_HOST = System.getProperty("psgn.host", "http://127.0.0.1");
	/**
	 * A path with the query platform=android; it starts with a slash, so it follows a bare host
	 * such as PSGN_DL_HOST.
	 */
	public static final String PSGN_DOWNLOAD_URL = "/psgn/version?platform=android";
	
	//stored settings
	public static final String SETTINGS_FILE = "PSGN_SETTINGS";
	/**
	 * Names a property store and two keys inside it, kept apart from SETTINGS_FILE.
	 */
	public static final String PROPERTIES = "PSGN_PROPERTIES";
	public static final String PROPERTY_SECRET_KEY = "SECRET_KEY";
	public static final String PROPERTY_BASE_VERSION = "BASE_VERSION";
	public static final String PLATFORM_ID = "PLATFORM_ID";
	
	//server version information
	public static final String VERSION_KEY = "version";
	/**
	 * Key of the download URL in a version reply; VERSION_KEY names the key of its version number.
	 */
	public static final String VERSION_URL = "url";
	/**
	 * The one int in this class, with the value 0; every other constant here is a String.
	 */
	public static final int CURRENT_VERSION = 0;
	
	//keys of the parameter maps
	public static final String PROXY_ACTION = "PROXY_ACTION";
	public static final String HASH_VALUES_ACTIVITY = "ACTIVITY";
	public static final String HASH_VALUES_ACHIEVEMENT_ID = "ACHIEVEMENT_ID";
	public static final String HASH_VALUES_LEADERBOARD_ID = "LEADERBOARD_ID";
	public static final String HASH_VALUES_LEADERBOARD_SCORE = "LEADERBOARD_SCORE";
	
	//server actions
	public static final String PSGN_PURCHASE = "PSGN_PURCHASE";
	public static final String PSGN_ADD_ACHIEVEMENT = "PSGN_ADD_ACHIEVEMENT";
	public static final String PSGN_SHOW_ACHIEVEMENTS = "PSGN_SHOW_ACHIEVEMENTS";
	public static final String PSGN_ADD_LEADERBOARD_SCORE = "PSGN_ADD_LEADERBOARD_SCORE";
	public static final String PSGN_GET_LEADERBOARD_DATA = "PSGN_GET_LEADERBOARD_DATA";
	public static final String PSGN_SHOW_LEADERBOARD = "PSGN_SHOW_LEADERBOARD";
	public static final String PSGN_SHOW_LEADERBOARDS = "PSGN_SHOW_LEADERBOARDS";
	public static final String PSGN_OPEN_STORE_PAGE = "PSGN_OPEN_STORE_PAGE";
	public static final String PSGN_GET_AVAILABLE_EXPANSIONS = "PSGN_GET_AVAILABLE_EXPANSIONS";
	public static final String PSGN_GET_EXPANSION = "PSGN_GET_EXPANSION";
}
