/*
 * Records one use of an expansion: its numeric UID, version, package name, a time value and an
 * optional expansion object. Its static pair converts a UID and version to and from a single key
 * string.
 */
package com.quabelia.psgn.expansion;

public class Usage {
	int expansionUID;	
	int version;
	String packageName;
	long time;
	
	PSGNExpansion expansion;
	
	static String getUIDandVersionString(int expansionUID, int version){
		// For UID 12 and version 3 the key is "12_v3"; parseUIDandVersionString splits at the
		// first "_v" and returns {12, 3}.
		return expansionUID + "_v" + version;
	}

	static int[] parseUIDandVersionString(String key){
		int i = key.indexOf("_v");
		String expUIDStr = key.substring(0, i);
		String verStr = key.substring(i+2);
		int[] res= new int[]{Integer.parseInt(expUIDStr), Integer.parseInt(verStr)};
		return res;
	}


	Usage(int expansionUID, int version, String packageName, long time) {
		this.expansionUID = expansionUID;
		this.version = version;
		this.packageName = packageName;
		this.time = time;
	}
	
	int getExpansionUID() {
		return expansionUID;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public long getTime() {
		return time;
	}
	
	public PSGNExpansion getExpansion() {
		return expansion;
	}
}
