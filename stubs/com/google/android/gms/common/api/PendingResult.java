// Stand-in for the Play services client's pending result: the stand-in service answers each call at once, so the
// result is ready when the call returns and the callback gets it when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
