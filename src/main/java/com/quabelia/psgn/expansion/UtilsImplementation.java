/*
 * Serves expansion lookups through PSGN.getData requests and reports the results to an
 * ExpansionReceiver. A listing request fetches the public and private expansion arrays and hands
 * them to ExpansionUtils. A request by id parses one expansion, downloads its binary, then reloads
 * it from local storage before handing it over. Downloads run on a new thread through
 * URLDownloader, and finished files are marked read-only.
 */
package com.quabelia.psgn.expansion;

import android.content.Context;
import android.util.Log;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class UtilsImplementation {

	final static JSONArray EMPTY_ARRAY = new JSONArray();

	static void getServerExpansionsImpl(String type, final boolean filterOlderVersions, final ExpansionReceiver handler) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type",type);
		PSGN.getData(PSGNConst.PSGN_GET_AVAILABLE_EXPANSIONS, params, new PSGNHandler() {

			@Override
			public void onFail(HashMap<String, Object> values) {
				handler.cantReceiveExpansions();
			}

			@Override
			public void onComplete(HashMap<String, Object> values) {
				// The reply's "expansions" value is a JSON string holding "public" and "private"
				// arrays; any exception from parsing or handling it becomes a
				// cantReceiveExpansions call.
				String exps = (String) values.get("expansions");
				JSONArray publicExp = EMPTY_ARRAY;
				JSONArray privateExp = EMPTY_ARRAY;
				try {
					JSONObject json = new JSONObject(exps);

					publicExp = json.optJSONArray("public");
					privateExp= json.optJSONArray("private");
					ExpansionUtils.handleServerExpansions(publicExp, privateExp,
							filterOlderVersions, handler);
				} catch (Exception e) {
					e.printStackTrace();
					handler.cantReceiveExpansions();
				}
			}
		});
	}

	static void getExpansionImpl(final Context context, int id, final ExpansionReceiver handler) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id",Integer.toString(id));
		PSGN.getData(PSGNConst.PSGN_GET_EXPANSION, params, new PSGNHandler() {
			@Override
			public void onFail(HashMap<String, Object> values) {
				// Here handler may be null, so each callback checks it first.
				if(handler != null)
					handler.cantReceiveExpansions();
			}
			@Override
			public void onComplete(HashMap<String, Object> values) {
				String exp = (String) values.get("expansion");
				try {
					JSONObject json = new JSONObject(exp);
					final PSGNExpansion res = new PSGNExpansion(true);
					res.fillFromJSON(json);

					ExpansionUtils.download(res, new URLDownloader.Listener() {

						@Override
						public void onProgress(long loaded, long total) {
							if(handler != null)
								handler.onProgress(loaded, total);
						}

						@Override
						public void onDownloadComplete(boolean success) {
							if(handler != null) {
								// The receiver gets the copy found locally by type, name and
								// version, not the parsed server object. If no local copy is
								// found, the request counts as failed even when the download
								// succeeded.
								PSGNExpansion downloaded = ExpansionUtils.getLocalExpansion(context, res.getType(),
										res.getName(), res.getVersion());
								if (downloaded != null && success) {
									handler.receiveExpansions(new PSGNExpansion[]{downloaded});
								} else
									handler.cantReceiveExpansions();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					if(handler != null)
						handler.cantReceiveExpansions();
					Log.d(ExpansionUtils.TAG, "Received "+ values.get("expansion"));
				}
			}
		});
	}

	/**
	 * Returns as soon as the thread starts; progress and completion arrive on that thread through
	 * the listener. The target path comes from ExpansionUtils.getBinaryFileName.
	 */
	static void downloadImpl(PSGNExpansion expansion, URLDownloader.Listener listener) throws Exception {
		final URL url = new URL(expansion.binaryImageUrl);
		final URLDownloader dl = new URLDownloader(ExpansionUtils.TAG, url, ExpansionUtils.getBinaryFileName(expansion),
				listener);
		dl.setMarkAsReadOnlyOnSuccess(true);
		new Thread(dl).start();
	}
}
