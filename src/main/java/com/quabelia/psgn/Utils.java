package com.quabelia.psgn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	public static void log(String message) {
		Log.d("PSGN", message);
	}
	
	/**
	 * True if the active network is connected
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	/**
	 * Gets the body of a GET request
	 * @param url
	 * @return the body, empty when the request fails
	 */
	public static String curl(String url) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			InputStream in = new URL(url).openStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
		} catch (Exception e) {
			return "";
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}
	
	/**
	 * SHA-1 of the text in hex
	 * @param text
	 * @return
	 */
	public static String sha1(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
