/*
 * Runs PSGN initialization each time the service is started, then dispatches an action chosen from
 * the start intent. The action name comes from the intent's PSGN_ACTION extra, falling back to
 * PSGN_SEND_BACK when that extra is absent or reading it throws. The action receives only the
 * application context. Binding is not supported, since onBind returns null.
 */
package com.quabelia.psgn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

public class PSGNService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  @Override
  public void onStart(final Intent startIntent, int startId) {
    // The action is dispatched only from onComplete, so a failed initialization dispatches
    // nothing.
    PSGN.initService(getApplicationContext(), new PSGNHandler() {
      @Override
      public void onComplete(HashMap<String, Object> values) {
        Utils.log("Starting up the service");
        
        String action = "PSGN_SEND_BACK";
        try {
          String passedIn = startIntent.getStringExtra("PSGN_ACTION");
          
          if(passedIn != null) // If we actually passed in a value,
            action = passedIn; // take it to be the new default.
        } catch (Exception e) {
          action = "PSGN_SEND_BACK";
        }
        
        HashMap<String, Object> new_values = new HashMap<String, Object>();
        new_values.put("CONTEXT", PSGNService.this.getApplicationContext());
        
        PSGN.systemAction(action, new_values);
      }
      
      @Override
      public void onFail(HashMap<String, Object> values) {
      }
    });
  }
}
