/*
 * Wraps Firebase Remote Config and Firebase Crash reporting behind one lazily created shared
 * instance. Callers get it from getInstance, call setContext to supply the listener, may set
 * developer mode and in-app defaults, and then call loadConfig. The fetch result arrives later as
 * a game event with result code 0 on that listener. The logging methods forward straight to
 * FirebaseCrash and need no prior setup.
 */
package com.google.service.firebase;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.service.game.IGameListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebasePlugin
{
    protected Activity contextActivity;
    protected GoogleApiClient gclient;
    protected IGameListener listener;
    private FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * Created on the first getInstance call and reused after that, so every caller shares the same
     * listener and config object.
     */
    private static FirebasePlugin plugin = null;

    public static FirebasePlugin getInstance()
    {
        if (plugin == null)
        {
            plugin = new FirebasePlugin();
        }

        return plugin;
    }
    
    /**
     * Must be called before loadConfig, because its success and failure callbacks report through
     * the listener stored here.
     */
    public void setContext(Activity ctx, IGameListener listener)
    {
        contextActivity = ctx;
        this.listener = listener;
    }
    
    public FirebaseRemoteConfig getConfig()
    {
      return firebaseRemoteConfig;
    }
    
    public void setDeveloperModeEnabled(boolean debugMode)
    {
      FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
        .setDeveloperModeEnabled(debugMode)
        .build();
      firebaseRemoteConfig.setConfigSettings(configSettings);
    }
    
    /**
     * Expects a JSON object string, and each top-level key becomes a default, so
     * {"speed":3,"mode":"a"} gives defaults speed=3 and mode="a". Nested values are passed on as
     * whatever json.get returns for them. Malformed input prints the stack trace and leaves the
     * defaults untouched.
     */
    public void setDefaultConfig(String config)
    {
      try {
           JSONObject json = new JSONObject(config); 
           HashMap<String,Object> map = new HashMap<String,Object>();  
           Iterator<String> i = json.keys();
           while(i.hasNext()){
              String key = i.next();
              map.put(key, json.get(key));
           }
        
           firebaseRemoteConfig.setDefaults(map);
      } catch (JSONException e) {
          e.printStackTrace();
      }
    }
    
    public void loadConfig()
    {
      firebaseRemoteConfig.fetch().addOnSuccessListener(new OnSuccessListener<Void>() {
        @Override
        public void onSuccess(Void aVoid) {
            // Activation happens before the notification, so a listener that reads values in
            // response to onConfigLoadSuccess sees the fetched ones.
            firebaseRemoteConfig.activateFetched();
            listener.onGameEvent(0, "onConfigLoadSuccess", "");
        }
      }).addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception exception) {

          listener.onGameEvent(0, "onConfigLoadFail", exception.getMessage());

        }
      });
    }
    
    public void logCrash(String msg)
    {
      FirebaseCrash.log(msg);
    }
    
    public void logCat(int level,String tag,String msg)
    {
      FirebaseCrash.logcat(level,tag,msg);
    }
    
    public void logException(String msg)
    {
      // Wrapping the message in a new Exception gives the report a stack trace taken at this call.
      FirebaseCrash.report(new Exception(msg));
    }
    

}
