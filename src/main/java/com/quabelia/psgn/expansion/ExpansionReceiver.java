/*
 * Receives the outcome of expansion requests: results, failure or byte progress.
 */
package com.quabelia.psgn.expansion;

public interface ExpansionReceiver {
  void receiveExpansions(PSGNExpansion[] expansions);
  void cantReceiveExpansions();
  void onProgress(long loaded, long total);
}
