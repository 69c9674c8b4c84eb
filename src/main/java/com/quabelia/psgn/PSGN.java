package com.quabelia.psgn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PSGN {
	private static PSGN instance = null;
	
	private int activity_count = 0; //the number of current activities in use
	protected Activity currentActivity; //current activity 
	private PSGN currentServer = null; //current server instance
	private Context applicationContext = null; //application context
	private PSGNHandler readyHandler = null; //handler for listening for on readiness
	private PSGNHandler serviceReadyHandler = null; //handler for listening for service readiness
	private PSGNHandler userChangeHandler = null; //handler for listening for login changes
	private PSGNHandler dialogOpenedHandler = null; //handler for listening for dialog open events
	private PSGNHandler dialogClosedHandler = null; //handler for listening for dialog closed events
	protected boolean psgn_ready = false;
	protected String launchScreenName = null;
	protected String launchActionName = null;
	protected boolean launchActionReadyForPurchase = false;
	protected boolean launchActionWhenReady = false; // If true, perform launch action value when the SDK is ready
	protected HashMap<String, String> launchArguments = new HashMap<String, String>();
	
	private PSGNBillingInterface billingInterface;
	
	public static final int BASE_VERSION = 1;
	
	/**
	 * SDK Constructor
	 */
	protected PSGN() {
		
	}
	
	/**
	 * Get PSGN Instance
	 * @return
	 */
	protected static PSGN getInstance(){
		if (instance == null){
			instance = new PSGN();
		}
		return instance;
	}
	
	/**
	 * PSGN Initializer
	 * @param currentActivity
	 */
	public static void init(Activity currentActivity){
		init(currentActivity, null);
	}
	public static void init(Activity currentActivity, PSGNHandler readyHandler) {
		getInstance().setCurrentActivity(currentActivity);
		getInstance().setApplicationContext(currentActivity.getApplicationContext());
		if (readyHandler != null){
			getInstance().setReadyHandler(readyHandler);
		}
		if (getProperties().has(PSGNConst.PROPERTY_SECRET_KEY) &&
				!getProperties().optString(PSGNConst.PROPERTY_SECRET_KEY,"").equalsIgnoreCase("")){
			getInstance().startPSGN();
		}else{
			Log.e("PSGN", "You must have a secret key");
			if (getInstance().getReadyHandler() != null){
				getInstance().getReadyHandler().onFail(new HashMap<String, Object>());
			}
		}

	}


	/**
	 * PSGN Initializer from a Service
	 * @param applicationContext
	 * @param serviceReadyHandler
	 */
	public static void initService(final Context applicationContext, PSGNHandler serviceReadyHandler) {
		getInstance().setApplicationContext(applicationContext.getApplicationContext());
		if (serviceReadyHandler != null){
			getInstance().setServiceReadyHandler(serviceReadyHandler);
		}
		Thread service_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (getInstance().checkVersion() && getInstance().getCurrentServer()!=null){
					getInstance().getCurrentServer().initServiceImpl(getInstance().getApplicationContext());
				}
			}
		});
		service_thread.start();
	}
	
	
	/**
	 * Server action function with 0 parameters
	 * @param function function name
	 * @return true if a server was loaded to perform the action
	 */
	public static boolean doAction(String function){
		if (getInstance().getCurrentServer() == null){
			Log.d("callFunction", "no serv");
			getInstance().startPSGN();
			return false;
		}else{
			getInstance().getCurrentServer().doActionImpl(function);
			return true;
		}
	}

	/**
	 * Server action function with 1 parameter
	 * @param function function name
	 * @param parameterMap parameters
	 */
	public static boolean doAction(String function, HashMap<String, Object> parameterMap) {
		if(getInstance().getCurrentServer() == null){
			Log.d("callFunction", "no serv");
			getInstance().startPSGN();
			return false;
		}else{
			getInstance().getCurrentServer().doActionImpl(function, parameterMap);
			return true;
		}
	}

	/**
	 * Server action function with 1 parameter and a callback
	 * @param function function name
	 * @param parameterMap parameters
	 * @param callBack name of the handler to call back when server action completes
	 * @return true if a server was loaded to perform the action
	 */
	public static boolean doAction(String function, HashMap<String, Object> parameterMap, String callBack){
		if(getInstance().getCurrentServer() == null){
			Log.d("callFunction", "no serv");
			getInstance().startPSGN();
			return false;
		}else{
			getInstance().getCurrentServer().doActionImpl(function, parameterMap, callBack);
			return true;
		}
	}
	
	/**
	 * Server data function to return data in an object
	 * @param function function name
	 * @param callBack name of the handler to call back when server action completes
	 */
	public static void getData(String function, PSGNHandler callBack){
		if(getInstance().getCurrentServer() == null){
			Log.d("callFunction", "no serv");
			getInstance().startPSGN();
		}else{
			getInstance().getCurrentServer().getDataImpl(function, callBack);
		}
	}
	
	/**
	 * Returns true if the facebook user is logged into facebook
	 * @return
	 */
	public static boolean fbConnected() {
		if(getInstance().getCurrentServer() == null){
			Log.d("callFunction", "no serv");
			getInstance().startPSGN();
			return false;
		}else{
			return getInstance().getCurrentServer().fbConnectedImpl();
		}
	}
	
	/**
	 * Server data function to return data in an object
	 * @param function function name
	 * @param callBack name of the handler to call back when server action completes
	 */
	public static void getData(String function, HashMap<String, Object> parameterMap, PSGNHandler callBack){
		if(getInstance().getCurrentServer() == null){
			Log.d("callFunction", "no serv");
			getInstance().startPSGN();
		}else{
			getInstance().getCurrentServer().getDataImpl(function, parameterMap, callBack);
		}
	}
	
	/**
	 * Instant system action 
	 * @param actionName
	 * @param parameterMap
	 * @return true if a server was loaded to perform the action
	 */
	public static boolean systemAction(String actionName, HashMap<String, Object> parameterMap){
		if(getInstance().getCurrentServer() == null){
			Log.d("callFunction", "no serv");
			getInstance().startPSGN();
			return false;
		}else{
			getInstance().getCurrentServer().systemActionImpl(actionName, parameterMap);
			return true;
		}
	}
	
	/**
	 * Instant system action with callback
	 * @param actionName
	 * @param parameterMap
	 * @param callback
	 * @return true if a server was loaded to perform the action
	 */
	public static boolean systemAction(String actionName, HashMap<String, Object> parameterMap, String callback){
		if(getInstance().getCurrentServer() == null){
			Log.d("callFunction", "no  serv");
			getInstance().startPSGN();
			return false;
		}else{
			getInstance().getCurrentServer().systemActionImpl(actionName, parameterMap, callback);
			return true;
		}
	}
	
	/**
	 * Tracks an action that is not important to the operation of the SDK.
	 * @param trackedAction the string description of the tracked action
	 * @return true if a server was loaded to perform the action
	 */
	public static boolean trackAction(String trackedAction){
		if(getInstance().getCurrentServer() == null){
			Log.d("callFunction", "no serv");
			getInstance().startPSGN();
			return false;
		}else{
			getInstance().getCurrentServer().trackActionImpl(trackedAction);
			return true;
		}
	}
	
	/**
     * Gets PSGN Ready or Not Ready
     * @return
     */
    public synchronized boolean getPSGNReady() {
        return psgn_ready;
    }
    /**
     * Sets PSGN Ready or Not Ready
     */
    public synchronized void setPSGNReady(boolean psgn_ready) {
        this.psgn_ready = psgn_ready;
    }
	
	/**
	 * Returns properties stored for the current application context
	 * @return
	 */
	public static JSONObject getProperties(){
		JSONObject props = null;
		if (getInstance().getApplicationContext() == null){
			Log.d("PSGN", "Load PSGN before getting properties or use the context based properties");
			props = new JSONObject();
		}else{
			props  = getProperties(getInstance().getApplicationContext());		
		}
		return props;
	}
	
	/**
	 * Returns properties from android data storage
	 * @return
	 */
	public static JSONObject getProperties(Context context){
		JSONObject props = null;
		try {
			SharedPreferences settings = context.getSharedPreferences(PSGNConst.SETTINGS_FILE, 0);
			String properties_string = settings.getString(PSGNConst.PROPERTIES, "{}");
			props = new JSONObject(properties_string);
			props.put(PSGNConst.PROPERTY_BASE_VERSION, BASE_VERSION);
		} catch (Exception e) {
			e.printStackTrace();
			props = new JSONObject();
		}
		return props;
	}
	
	/**
	 * Gets the current player data passed into the PSGN variable in the game
	 * @return
	 */
	public static JSONObject getGamePlayerData(){
		JSONObject playerObj = null;
		if (getInstance().getCurrentServer() == null){
			getInstance().startPSGN();
			playerObj = new JSONObject();
		}else{
			playerObj = getInstance().getCurrentServer().getGamePlayerDataImpl();
		}
		return playerObj;
	}
	
	/**
	 * Gets the current player data passed into the PSGN variable in the game remotely from the server
	 */
	public static void getRemoteGamePlayerData(PSGNHandler gamePlayerHandler){
		if (getInstance().getCurrentServer() == null){
			getInstance().startPSGN();
		}else{
			getInstance().getCurrentServer().getRemoteGamePlayerDataImpl(gamePlayerHandler);
		}
	}
	
	/**
	 * Sets the player data in your game
	 * @param game_player_object
	 */
	public static void setGamePlayerData(JSONObject game_player_object){
		if (getInstance().getCurrentServer() == null){
			getInstance().startPSGN();
		}else{
			getInstance().getCurrentServer().setGamePlayerDataImpl(game_player_object);
		}
	}
	
	/**
	 * Get the current PSGNBillingInterface to do transactions at a mid level
	 * @return
	 */
	public PSGNBillingInterface getBillingInterface() {
		return billingInterface;
	}

	/**
	 * Set the current Billing interface to do transactions at a mid level
	 * @param billingInterface
	 */
	public void setBillingInterface(PSGNBillingInterface billingInterface) {
		this.billingInterface = billingInterface;
	}
	
	/**
	 * Set the current Billing interface to do transactions at a mid level
	 * @param billingInterface
	 */
	public static void setBilling(PSGNBillingInterface billingInterface) {
		getInstance().billingInterface = billingInterface;
		if (getInstance().getCurrentServer() != null){
			getInstance().getCurrentServer().setBillingInterface(billingInterface);
		}
	}
	
	/**
	 * Platform Id from the properties, "4" if none is set
	 */
	public static String getPlatform() {
		String platform = getProperties().optString(PSGNConst.PLATFORM_ID, null);
		if (platform == null || platform.length() <= 0){
			platform = "4";
		}
		return platform;
	}
	
	/**
	 * Sets arbitrary properties in the properties JSONObject of the preference file.
	 * @param key
	 * @param object
	 * @param context
	 */
	public static void setProperty(String key, String object,  Context context){
		try {
			JSONObject props = getProperties(context);
			SharedPreferences settings = context.getSharedPreferences(PSGNConst.SETTINGS_FILE, 0);
	        SharedPreferences.Editor editor = settings.edit();
	        props.put(key, object);
	        editor.putString(PSGNConst.PROPERTIES, props.toString());
	        editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Asks the current server to check the license for the product
	 */
	public static void checkLicense(PSGNHandler callback)
	{
		if (getInstance().getCurrentServer() == null){
			getInstance().startPSGN();
		} else {
			getInstance().getCurrentServer().checkLicenseImpl(callback);
		}
	}
	
	/**
	 * tells the current server to cleanup
	 */
	protected void appCloseImpl(){
		//this method is overridden by server implementations
	}
	
	/**
	 * Start the PSGN service and load the server
	 * @param currentActivity
	 */
	protected void initImpl(Activity currentActivity) {
		//this method is overridden by server implementations
	}
	
	/**
	 * Start only the PSGN service and load the server
	 * @param context
	 */
	protected void initServiceImpl(Context context) {
		//this method is overridden by server implementations
	}
	
	/**
	 * Server action function with 0 parameters
	 * @param function function name
	 * @return
	 */
	protected boolean doActionImpl(String function){
		//this method is overridden by server implementations
		return true;
	}

	/**
	 * Server action function with 1 parameter
	 * @param function function name
	 * @param parameterMap parameters
	 */
	protected boolean doActionImpl(String function, HashMap<String, Object> parameterMap) {
		//this method is overridden by server implementations
		return true;
	}

	/**
	 * Server action function with 1 parameter and a callback
	 * @param function function name
	 * @param parameterMap parameters
	 * @param callBack name of the handler to call back when server action completes
	 * @return
	 */
	protected boolean doActionImpl(String function, HashMap<String, Object> parameterMap, String callBack){
		//this method is overridden by server implementations
		return true;
	}
	
	/**
	 * Server data function to return data in an object
	 * @param function function name
	 * @param callBack name of the handler to call back when server action completes
	 */
	protected void getDataImpl(String function, PSGNHandler callBack){
		//this method is overridden by server implementations
	}
	
	/**
	 * Server data function to return data in an object
	 * @param function function name
	 * @param callBack name of the handler to call back when server action completes
	 */
	protected void getDataImpl(String function, HashMap<String, Object> parameterMap, PSGNHandler callBack){
		//this method is overridden by server implementations
	}
	
	/**
	 * Returns true if the facebook user is logged into facebook
	 * @return
	 */
	protected boolean fbConnectedImpl() {
		//this method is overridden by server implementations
		return false;
	}
	
	/**
	 * Instant system action 
	 * @param actionName
	 * @param parameterMap
	 * @return
	 */
	protected boolean systemActionImpl(String actionName, HashMap<String, Object> parameterMap){
		//this method is overridden by server implementations
		return true;
	}
	
	/**
	 * Instant system action with callback
	 * @param actionName
	 * @param parameterMap
	 * @param callback
	 * @return
	 */
	protected boolean systemActionImpl(String actionName, HashMap<String, Object> parameterMap, String callback) {
		//this method is overridden by server implementations
		return true;
	}
	
	/**
	 * Tracks an action that is not important to the operation of the SDK.
	 * @param trackedAction the string description of the tracked action
	 * @return
	 */
	protected boolean trackActionImpl(String trackedAction) {
		//this method is overridden by server implementations
		return true;
	}
	
	/**
	 * Do Activity paused work
	 */
	protected void activityPausedImpl(Activity activity) {
		//this method is overridden by server implementations
	}
	
	/**
	 * Do Activity started work
	 */
	protected void activityStartedImpl(Activity activity, boolean hasBeenStarted) {
		//this method is overridden by server implementations
	}
	
	/**
	 * Gets the current player data passed into the PSGN variable in the game
	 * @return
	 */
	protected JSONObject getGamePlayerDataImpl(){
		//this method is overridden by server implementations
		return null;
	}
	
	/**
	 * Sets the player data on your game
	 * @param game_player_object
	 */
	protected void setGamePlayerDataImpl(JSONObject game_player_object){
		//this method is overridden by server implementations
	}

	/**
	 * Gets the current player data passed into the PSGN variable in the game remotely from the server
	 */
	protected void getRemoteGamePlayerDataImpl(PSGNHandler gamePlayerHandler){
		//this method is overridden by server implementations
	}
	
	/**
	 * Checks the license for the product
	 */
	protected void checkLicenseImpl(PSGNHandler callback){
		//this method is overridden by server implementations
	}
	
	/**
	 * Loads the server on a background thread and initializes it, or reports a failure to the ready handler
	 */
	private void startPSGN(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (getInstance().checkVersion()){
					if (getInstance().getCurrentServer() != null){
						getInstance().getCurrentServer().setPSGNReady(false);
						getInstance().getCurrentServer().initImpl(getInstance().getCurrentActivity());
					}else{
						Utils.log("Server not loaded");
						if (getInstance().getReadyHandler() != null){
							getInstance().getReadyHandler().onFail(new HashMap<String, Object>());
						}
					}
				}else{
					Utils.log("Could not load version");
					if (getInstance().getReadyHandler() != null){
						getInstance().getReadyHandler().onFail(new HashMap<String, Object>());
					}
				}
			}
		}).start();
	}
	
	/**
	 * If the network is available will check the server for the current version of the PSGN.
	 * 	If the server code has changed then it will download and store it.
	 * 	In any case the stored version is then loaded.
	 * If the network is not available will run the local version of the server
	 * @return
	 */
	private synchronized boolean checkVersion(){
		boolean loaded_successfully = false;
		if (getApplicationContext() == null){
			Log.e("PSGN", "Was not initialized correctly");
		}else if(!Utils.isNetworkAvailable(getApplicationContext())){
			loaded_successfully = loadPSGN();
		}else{
			SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConst.SETTINGS_FILE, 0);
			try {
				String version_url = PSGNConst.PSGN_DL_HOST + PSGNConst.PSGN_DOWNLOAD_URL;
				Integer version_number = settings.getInt(PSGNConst.VERSION_KEY, PSGNConst.CURRENT_VERSION);
				String json_response = Utils.curl(version_url + "&v=" + version_number);
				JSONObject version_information = null;
				try {
					version_information = new JSONObject(json_response);
				} catch (JSONException e) {
					version_information = new JSONObject("{}");
				}
				if (!version_information.isNull(PSGNConst.VERSION_URL) &&
					(version_information.getInt(PSGNConst.VERSION_KEY) > settings.getInt(PSGNConst.VERSION_KEY, 0))){
					SharedPreferences.Editor editor = settings.edit();
					if(updatePSGN(version_information.getString(PSGNConst.VERSION_URL))){
						String version_key = version_information.getString(PSGNConst.VERSION_KEY).replace(".", "");
						editor.putInt(PSGNConst.VERSION_KEY, Integer.parseInt(version_key));
						editor.commit();
					}
					loaded_successfully = loadPSGN();
				}else{
					loaded_successfully = loadPSGN();
				}
			} catch (Exception e) {
				if (getProperties().has("GXDEBUG")){
					e.printStackTrace();
				}
				loaded_successfully = loadPSGN();
			}
		}
		return loaded_successfully;
	}
	
	/**
	 * Gets the PSGN.jar from the server
	 * @param new_version_url
	 * @return
	 */
	private boolean updatePSGN(String new_version_url){
		boolean successfully_loaded = false;
		try {
			Utils.log("Update PSGN");
			boolean allowOverride = false;
			JSONObject json_properties = getProperties();
			String key = Utils.sha1(("GX_ADMIN_KEY" + getApplicationContext().getPackageName()));
			try{
				if ((json_properties.has("GX_ADMIN_KEY") && 
						json_properties.getString("GX_ADMIN_KEY") != null && 
						json_properties.getString("GX_ADMIN_KEY").equals(key))){
					allowOverride = true;
				}
			}catch (JSONException e) {}
			String test_param = "";
			if (allowOverride && json_properties.has("GXDEX_VERSION")){
				test_param = "?test_v=" + json_properties.optString("GXDEX_VERSION");
			}
			String base64lib = Utils.curl(new_version_url + test_param);
			if (base64lib.length() != 0){
				String file_name = "PSGN.jar"; 
				FileOutputStream fos = getApplicationContext().openFileOutput(file_name + ".new",Context.MODE_PRIVATE);
				try {
					fos.write(Base64Coder.decode(base64lib));
				} finally {
					fos.close();
				}
				getApplicationContext().deleteFile(file_name);
				if (new File(getApplicationContext().getFilesDir(), file_name + ".new").renameTo(new File(getApplicationContext().getFilesDir(), file_name)) && loadPSGN()){
					successfully_loaded=true;
				}
			}
		} catch (Exception e) {
			if (getProperties().has("GXDEBUG")){
				e.printStackTrace();
			}
		}
		return successfully_loaded;
	}
	
	/**
	 * Load the server
	 * @return
	 */
	@SuppressLint("NewApi")
	private boolean loadPSGN() {	
		boolean loadSuccess = false;
		if (currentServer != null){
			loadSuccess = true;
		}else{
			DexClassLoader classloader = null;
			String file_name = "PSGN.jar";
			try {
				classloader = new DexClassLoader(getApplicationContext().getFilesDir() + "/" + file_name, getApplicationContext().getFilesDir() + "/", null, getClass().getClassLoader());
				Class<?> serverClass = classloader.loadClass("com.quabelia.psgn.server.PSGNServer");
				currentServer = (PSGN) serverClass.newInstance();
				Utils.log("Loaded Successfully");
			} catch (Exception e) {
				if (getProperties().has("GXDEBUG")){
					e.printStackTrace();
				}
				return loadSuccess;
			}
			currentServer.setCurrentActivity(getCurrentActivity());
			currentServer.setApplicationContext(getApplicationContext());
			currentServer.setBillingInterface(getBillingInterface());
			loadSuccess = true;
		}
		return loadSuccess;
	}
	
	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	public PSGN getCurrentServer() {
		return currentServer;
	}

	public void setCurrentServer(PSGN currentServer) {
		this.currentServer = currentServer;
	}
	
	/**
	 * Notifies the current server that an activity has started.
	 * @param activity
	 */
	public static void activityStarted(Activity activity){
		if (getInstance().getCurrentServer() != null){
			getInstance().getCurrentServer().activityStartedImpl(activity, false);
		}
	}
	
	/**
	 * Keeps track of how many activities are active.
	 * @param activity
	 */
	public static void incrementActivity(Activity activity){
		getInstance().setCurrentActivity(activity);
		getInstance().activity_count++;
		if (getInstance().getCurrentServer() != null){
			getInstance().getCurrentServer().activityStartedImpl(activity, true);
		}
	}
	
	/**
	 * Keeps track of how many activities are active 
	 * @param activity
	 */
	public static void decrementActivity(Activity activity){
		getInstance().activity_count--;
		if (getInstance().getCurrentServer() != null){
			getInstance().getCurrentServer().activityPausedImpl(activity);
		}
	}
	
	/**
	 * Gets the number of activities that are currently active 
	 * @return
	 */
	public static int getActivityCount(){
		return getInstance().activity_count;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(Context applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	/**
	 * Gets the readiness of the current server (has the server been loaded yet).
	 * @return
	 */
	public static boolean isPSGNReady(){
		return getInstance().getCurrentServer() == null ? false : getInstance().getCurrentServer().getPSGNReady();
	}
	
	/**
	 * Gets the handler that should be fired if the SDK success/fails
	 * @return
	 */
	public PSGNHandler getReadyHandler() {
		return readyHandler;
	}

	/**
	 * Sets the handler for the state of the PSGN (ready, no network, fail)
	 * @param readyHandler
	 */
	public void setReadyHandler(PSGNHandler readyHandler) {
		this.readyHandler = readyHandler;
	}
	
	/**
	 * Gets the handler that should be fired if the SDK service success/fails
	 * @return
	 */
	public PSGNHandler getServiceReadyHandler() {
		return serviceReadyHandler;
	}

	/**
	 * Sets the handler for the state of the PSGN from a Service (ready, no network, fail)
	 * @param serviceReadyHandler
	 */
	public void setServiceReadyHandler(PSGNHandler serviceReadyHandler) {
		this.serviceReadyHandler = serviceReadyHandler;
	}
	
	/**
	 * Gets the currently stored application context
	 * @return
	 */
	public static Context getAppContext(){
		return getInstance().getApplicationContext();
	}
	
	/**
	 * Gets the handler that should be fired when the user changes (logs-in/logs-out) of the application
	 * @return
	 */
	public static PSGNHandler getUserChangeHandler() {
		return getInstance().userChangeHandler;
	}

	/**
	 * Sets the handler for the user on change
	 * @param userChangeHandler
	 */
	public static void setUserChangeHandler(PSGNHandler userChangeHandler) {
		getInstance().userChangeHandler = userChangeHandler;
	}
	
	/**
	 * Gets the handler that should be fired when a dialog opens in the application
	 * @return
	 */
	public static PSGNHandler getDialogOpenedHandler() {
		return getInstance().dialogOpenedHandler;
	}

	/**
	 * Sets the handler for when a dialog opens in your application
	 * @param dialogOpenedHandler
	 */
	public static void setDialogOpenedHandler(PSGNHandler dialogOpenedHandler) {
		getInstance().dialogOpenedHandler = dialogOpenedHandler;
	}
	
	/**
	 * Gets the handler that should be fired when a dialog closes in the application
	 * @return
	 */
	public static PSGNHandler getDialogClosedHandler() {
		return getInstance().dialogClosedHandler;
	}

	/**
	 * Sets the handler for when a dialog closes in your application
	 * @param dialogClosedHandler
	 */
	public static void setDialogClosedHandler(PSGNHandler dialogClosedHandler) {
		getInstance().dialogClosedHandler = dialogClosedHandler;
	}
	
	/**
	 * Store the launch intent for later.
	 * Calling this method will store the values of the psgn scheme query for
	 * later launch opportunities.
	 * 
	 * Then arguments will be available from getLaunchArguments 
	 * @param intent, activity
	 */
	public static synchronized void setLaunchIntent(Intent intent, Activity activity){
		HashMap<String, String> newLaunchArguments = new HashMap<String, String>();
		String action = intent.getAction();
        Uri data = intent.getData();
        if ((action == null || Intent.ACTION_VIEW.equals(action)) && data != null) {
            String scheme = data.getScheme();
            if (scheme != null && "psgn".equalsIgnoreCase(scheme)) {
                String schemePart = data.getEncodedSchemeSpecificPart();
                String[] parts = schemePart.split("\\?");
                if (parts.length > 1) {
                    String[] nvps = parts[1].split("&");
                    for (String nvp : nvps) {
                        try {
                            String[] keyval = nvp.split("=");
                            String arg_key = URLDecoder.decode(keyval[0], "UTF-8");
                            String arg_val = "";
                            if (keyval.length > 1) {
                                arg_val = URLDecoder.decode(keyval[1], "UTF-8");
                            }
                            newLaunchArguments.put(arg_key, arg_val);
                        } catch (UnsupportedEncodingException e) {
                            if (PSGN.getProperties().has("GXDEBUG")){
            					e.printStackTrace();
            				}
                        }
                    }
                }
            }
        }
        Utils.log("Set launch arguments " + newLaunchArguments);
        getInstance().launchArguments = newLaunchArguments;
        getInstance().launchActionWhenReady = false;
        getInstance().launchActionReadyForPurchase = false;
        getInstance().launchScreenName = newLaunchArguments.get("jump_to");
        getInstance().launchActionName = newLaunchArguments.get("do");
	}
	
	
	/**
	 * Gets the launch arguments associated with the intent that launched this activity
	 * @return
	 */
	public static synchronized HashMap<String, String> getLaunchArguments(){
		return getInstance().launchArguments;
	}

	/**
	 * Gets the state of the activity being launched from PSGN scheme 
	 * @return
	 */
	public static synchronized String getLaunchAction(){
		String launchActionVal = getInstance().launchActionName;
		if (launchActionVal == null){
			launchActionVal = "";
		}
		return launchActionVal;
	}
	
	/**
	 * Gets the state of the activity being launched from PSGN scheme and then clears it 
	 * as it will now be handled.
	 * @return
	 */
	public static synchronized String getAndClearLaunchAction(){
		String launchActionVal = getInstance().launchActionName;
		getInstance().launchActionName = null;
		if (launchActionVal == null){
			launchActionVal = "";
		}
		return launchActionVal;
	}
	
	/**
	 * Gets the state of the screen being launched from PSGN scheme 
	 * @return
	 */
	public static synchronized String getLaunchScreen(){
		String launchScreenVal = getInstance().launchScreenName;
		if (launchScreenVal == null){
			launchScreenVal = "";
		}
		return launchScreenVal;
	}
	
	/**
	 * Gets the state of the screen being launched from PSGN scheme and clears it
	 * @return
	 */
	public static synchronized String getAndClearLaunchScreen(){
		String launchScreenVal = getInstance().launchScreenName;
		getInstance().launchScreenName = null;
		if (launchScreenVal == null){
			launchScreenVal = "";
		}
		return launchScreenVal;
	}
	
	/**
	 * Call this method to do the launch action. If this method is called before the SDK is ready to do launch
	 * actions then the action will be queued, but only when activity is the current activity.
	 * @param isReadyForPurchase - Indicates if the store(s) are ready for in app purchase transactions
	 * @param activity - the activity on whose UI thread the action is executed
	 */
	public static void doLaunchAction(boolean isReadyForPurchase, Activity activity) {
		String launchActionVal;
		HashMap<String, String> launchArgs;
		synchronized (PSGN.class) {
			getInstance().launchActionReadyForPurchase = isReadyForPurchase;
			launchActionVal = getLaunchAction();
			if (TextUtils.isEmpty(launchActionVal)) {
				getInstance().launchActionWhenReady = false;
				Utils.log("No launch action");
				return;
			}
			if (isBillingAction(launchActionVal) && !isReadyForPurchase) {
				getInstance().launchActionWhenReady = false;
				Utils.log("Not ready for purchase launch action");
				return;
			}
			if (!isPSGNReady()) {
				getInstance().launchActionWhenReady = (activity == getInstance().getCurrentActivity());
				Utils.log("SDK is not ready to do launch action, queue=" + getInstance().launchActionWhenReady);
				return;
			}
			getInstance().launchActionName = null;
			launchArgs = getInstance().launchArguments;
		} // synchronized
		final HashMap<String, Object> parameters = new HashMap<String, Object>();
		for (Map.Entry<String, String> entry : launchArgs.entrySet()) {
			Utils.log("Add launch action value: " + entry.getKey() + "=" + entry.getValue());
			parameters.put(entry.getKey(), entry.getValue());
		}
		parameters.put(PSGNConst.HASH_VALUES_ACTIVITY, activity);
		final String final_action = launchActionVal;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.log("Execute launch action: " + final_action);
				PSGN.doAction(final_action, parameters);
			}
		});
	}
	
	/**
	 * Cancel any queued action or if a parameter is set, cancel only billing actions
	 */
	public static synchronized void cancelQueuedLaunchAction(boolean onlyCancelBillingActions) {
		String launchActionVal = getLaunchAction();
		if (!TextUtils.isEmpty(launchActionVal) && onlyCancelBillingActions &&
			!isBillingAction(launchActionVal)) {
			Utils.log("Not canceling non-billing action");
			return;
		}
		Utils.log("Cancel launch action");
		getInstance().launchActionReadyForPurchase = false;
		getInstance().launchActionWhenReady = false;
		getInstance().launchActionName = null;
	}
	
	/**
	 * Checks whether an action is a billing action
	 */
	public static boolean isBillingAction(String action) {
		return (PSGNConst.PSGN_PURCHASE.equals(action));
	}
	
	/**
	 * Removes all launch arguments previously set using the setLaunchIntent method.
	 * Note that this also cancels any queued launch action.
	 *
	 */
	public static synchronized HashMap<String, String> removeLaunchArguments(){
		HashMap<String, String> launchArgs = getInstance().launchArguments;
		getInstance().launchArguments = new HashMap<String, String>();
		getInstance().launchActionWhenReady = false;
		getInstance().launchActionName = null;
		getInstance().launchScreenName = null;
		Utils.log("Removed launch arguments");
		return launchArgs;
	}
	
	/**
	 * Perform the queued launch action and remove it.
	 */
	public static void doQueuedLaunchAction() {
		boolean readyForPurchase;
		synchronized (PSGN.class) {
			if (!getInstance().launchActionWhenReady) {
				return;
			}
			getInstance().launchActionWhenReady = false;
			readyForPurchase = getInstance().launchActionReadyForPurchase;
		}
		Utils.log("Execute queued launch action");
		doLaunchAction(readyForPurchase, getInstance().getCurrentActivity());
	}
	
    /**
     * Achievements Module
     */
    public static Achievements Achievements = new Achievements(){
        /**
         * Unlock an achievement for the user
         * @param achievementName
         */
        public void unlock(String achievementName){
            HashMap<String, Object> achievementMap = new HashMap<String, Object>();
            achievementMap.put(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID , achievementName);
            PSGN.doAction(PSGNConst.PSGN_ADD_ACHIEVEMENT, achievementMap);
        }
        /**
         * Shows the achievements
         */
        public void showAchievements() {
            PSGN.doAction(PSGNConst.PSGN_SHOW_ACHIEVEMENTS);
        }
    };

    /**
     * Leaderboards Module
     */
    public static Leaderboards Leaderboards = new Leaderboards(){
        /**
         * Execute the submit score action
         * @param score
         */
        public void submitScore(String leaderboardName, int score){
        	HashMap<String, Object> scoreMap = new HashMap<String, Object>();
            scoreMap.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID , leaderboardName);
            scoreMap.put(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE , score);
            PSGN.doAction(PSGNConst.PSGN_ADD_LEADERBOARD_SCORE, scoreMap);
        }
        
        /**
         * Gets a leaderboard's data and passes it to the handler
         * @param leaderboardName
         * @param handler
         */
        public void getLeaderboard(String leaderboardName, PSGNHandler handler){
        	HashMap<String, Object> leaderScoreMap = new HashMap<String, Object>();
        	leaderScoreMap.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID , leaderboardName);
        	PSGN.getData(PSGNConst.PSGN_GET_LEADERBOARD_DATA, leaderScoreMap, handler);
        }
        
        /**
         * Shows a leaderboard
         */
        public void showLeaderboard(String leaderboardName) {
            HashMap<String, Object> leaderBoardMap = new HashMap<String, Object>();
            leaderBoardMap.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID , leaderboardName);
            PSGN.doAction(PSGNConst.PSGN_SHOW_LEADERBOARD, leaderBoardMap);
        }
        
        /**
         * Shows all leaderboards
         */
        public void showAllLeaderboards() {
            PSGN.doAction(PSGNConst.PSGN_SHOW_LEADERBOARDS);
        }
        
    };

	/**
	 * Shows the store page
	 */
	public static void openStorePage() {
		PSGN.doAction(PSGNConst.PSGN_OPEN_STORE_PAGE);
	}
	

}
