/*
 * Acts as a short-lived host activity for PSGN actions. On creation it reads an action name from
 * its launch intent and hands that name, with itself, to PSGN.systemAction, closing at once if no
 * action was given. Results for the two listed request codes are forwarded as a callback action
 * carrying the request code, result code and data, after which the activity finishes. Back presses
 * also finish it.
 */
package com.quabelia.psgn;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.HashMap;

public class PSGNProxyActivity extends PSGNTrackingActivity {
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    
    Utils.log("Proxy starting");
    
    String galaxyAction = getIntent().getStringExtra(PSGNConst.PROXY_ACTION);
    
    // == If action is null we get the fuck out of here
    if(galaxyAction == null) {
      Utils.log("Action is null, finishing");
      finish();
      return;
    }
    
    // == We need the activity in the hash
    HashMap<String, Object> values = new HashMap<String, Object>();
    // Passing this instance gives the action a live Activity to work with; unless the action
    // finishes it, the proxy stays open.
    values.put(PSGNConst.HASH_VALUES_ACTIVITY, this);
      
    PSGN.systemAction(galaxyAction, values);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  
  @Override
  public void onBackPressed() {
    Utils.log("Back Pressed");
    
    finish();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch(requestCode) {
      
      // Facebook authorization request codes
      case 28437:
      case 28437192:
        
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(PSGNConst.HASH_VALUES_ACTIVITY, this);
        values.put("requestCode", requestCode);
        values.put("resultCode", resultCode);
        values.put("data", data);
        
        PSGN.systemAction("PSGN_FACEBOOK_AUTHORIZE_CALLBACK", values);
        
        finish();
        
        break;
    }
  }
}
