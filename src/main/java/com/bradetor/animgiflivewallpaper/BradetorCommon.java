/*
 * Static helpers that read the feature name from resources, hash the telephony device id into a
 * hex string, and join both into the donation page URI. getBuyUri calls the other two on every
 * use. inputStreamToString reads a whole stream into a UTF-8 string.
 */
package com.bradetor.animgiflivewallpaper;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers shared by the license manager and the settings screens: the feature an unlock code must
 * grant, the hashed device id a code is bound to, and the donation page.
 */
public class BradetorCommon
{
	private static final String BRADETOR_BUY_URL = "http://licenses.example/Market/index.php?action=donate";

	public static String getApplicationFeature(Context context)
	{
		return context.getResources().getString(R.string.app_feature);
	}

	/**
	 * SHA-1 of the device id as lower-case hex. A device that reports no id hashes the empty
	 * string, so license requests still go out.
	 */
	public static String getHashedIMEI(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei == null)
			imei = "";
		try {
			// getBytes with a charset name can throw UnsupportedEncodingException, which is an
			// IOException; that is why IOException is caught below. Java platforms must provide
			// both SHA-1 and UTF-8, so neither catch is reached on a standard runtime.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(imei.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String inputStreamToString(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int l;
		// Raw bytes are collected until read reports the end, and decoding happens only once at
		// the end, so a character split across two 4096-byte reads still decodes. The stream is
		// not closed here.
		while ((l = inputStream.read(buffer)) > 0)
			outputStream.write(buffer, 0, l);
		return outputStream.toString("UTF-8");
	}

	/**
	 * The donation page on the license server, told which feature and device the unlock code is
	 * for (the same names the license request posts).
	 */
	public static Uri getBuyUri(Context context)
	{
		return Uri.parse(BRADETOR_BUY_URL).buildUpon()
				.appendQueryParameter("feature", getApplicationFeature(context))
				.appendQueryParameter("hashed_imei", getHashedIMEI(context))
				.build();
	}
}
