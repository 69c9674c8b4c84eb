/*
 * Result callbacks: one method for success and one for failure, each given a HashMap of values
 * keyed by name.
 */
package com.quabelia.psgn;

import java.util.HashMap;

public interface PSGNHandler {
	void onComplete(HashMap<String, Object> values);
	void onFail(HashMap<String, Object> values);
}
