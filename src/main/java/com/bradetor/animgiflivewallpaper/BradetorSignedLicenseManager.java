/*
 * Loads a signed license either from a string stored in shared preferences or by posting this
 * device's hashed id and application feature to a license server. It then checks the envelope
 * signature and parses the signed XML into a set of owned feature names. The async paths fetch and
 * parse on a worker thread, then post doFinalWork to the Handler made in the constructor, so the
 * checks, preference edits and listener callbacks run on that Handler's thread. Steps share
 * results through fields: exception records a failure, valid_features and isOwnerOK come from the
 * parser, and rawString holds the envelope text.
 */
package com.bradetor.animgiflivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BradetorSignedLicenseManager
{
	private Context context;
	private BradetorSignedLicenseManagerListener listener;
	private SharedPreferences mPrefs;
	private String owner_id;
	/**
	 * Null until processXml runs; each parse starts with a fresh empty set, so a device mismatch
	 * leaves it empty.
	 */
	private HashSet<String> valid_features;
    /**
     * Envelope text of the current run; doFinalWork(true) writes it back to preferences on
     * success, and any failure sets it to an empty string.
     */
    private String rawString;
    private Handler mHandler;
    /**
     * True only when the license's owner_id equals this device's hashed id; it stays false if
     * parsing fails before that comparison.
     */
    private boolean isOwnerOK;

	/**
	 * Form endpoint that receives the hashed_imei and feature fields posted by
	 * doReadLicenseFromServer.
	 */
	private static final String BRADETOR_LICENSE_URL = "http://licenses.example/Market/index.php?action=get_code";
	/**
	 * Base64 public key passed to SignedEnvelopeXml for the signature check.
	 */
	private static final String PUBLIC_KEY_RSA_BASE64 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCy2M0d5QZJZp8HZlt3d43w3r7I2b9AzMSnExRoGa2jejPmBRXuWolgKBCkGFQ5+s292FHFvZxP4EtzY6thyoI0Dz6JNd6BQRQL+sl8jeftxmr7BNML3y4eeB1zuuNQZfHmPa1Sev9XL7sSQcX7a+yFNHXYGZxPsyNGJdXjRRXuHwIDAQAB";

	/**
	 * Failure of the current run; doFinalWork only adds its own checks while this is null, and
	 * listeners read it through getException.
	 */
	private Exception exception = null;
	private boolean isSuccessfulyFinished = false;

	public BradetorSignedLicenseManager(Context context)
	{
		this.context = context;
		// A no-argument Handler binds to the constructing thread's Looper, so the manager must be
		// built on a thread that has one, such as the UI thread.
		mHandler = new Handler();
		// Same preference file name that LicenseSettings binds its fields to, so a code typed
		// there is what this manager reads.
		mPrefs = context.getSharedPreferences("animgiflivewallpapersettings", 0);
	}

	public void setBradetorSignedLicenseManagerListener(BradetorSignedLicenseManagerListener listener)
	{
		this.listener = listener;
	}

    public HashSet<String> getFeatures()
	{
		return valid_features;
	}

	public boolean isFeatureOwned(String feature)
	{
		// A license that was never parsed owns nothing.
		return (valid_features != null) ? valid_features.contains(feature) : false;
	}

	public boolean isLicenseEmpty()
	{
		return (valid_features != null) ? valid_features.isEmpty() : true;
	}
	
	public boolean isOwnerOK(){
		return isOwnerOK;
	}

	public Exception getException()
	{
		return exception;
	}

	public boolean isSuccessfulyFinished()
	{
		return isSuccessfulyFinished;
	}

	/**
	 * A non-empty stored code is re-checked locally; otherwise the server is asked. Both paths
	 * finish asynchronously in doFinalWork.
	 */
	public void readLicense()
	{
		String licenseString = mPrefs.getString(context.getResources().getString(R.string.key_bradetor_license), null);
		if (licenseString != null && !licenseString.equals("")){
			readLicenseFromPreferences();
		}
		else{
			readLicenseFromServer();
		}

	}

	public static String getLicenseStringFromPreferences(Context context){
		 SharedPreferences mPrefs = context.getSharedPreferences("animgiflivewallpapersettings", 0);
		return mPrefs.getString(context.getResources().getString(R.string.key_bradetor_license), null);
	}
	
	/**
	 * Parses on the calling thread and never calls doFinalWork, so the empty and
	 * application-feature checks, preference cleanup and listener callbacks do not happen. Success
	 * here means only that the envelope and XML were read without error.
	 */
	public void readLicenseFromPreferencesSynch(){
		isSuccessfulyFinished = false;
		String licenseString = mPrefs.getString(context.getResources().getString(R.string.key_bradetor_license), null);
		rawString = licenseString;
		if (licenseString != null && !licenseString.equals(""))
			processEnvelope(licenseString);
		else
			exception = new Exception("Unlock code not stored in preferences!");
		if (exception == null)
			isSuccessfulyFinished = true;
		else
			rawString = "";
	}
	
	public void readLicenseFromPreferences(){
		isSuccessfulyFinished = false;
		final String licenseString = mPrefs.getString(context.getResources().getString(R.string.key_bradetor_license), null);
		rawString = licenseString;
		if (licenseString != null){
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Parsing runs off the Handler's thread; doFinalWork is posted back so state
					// checks and callbacks happen there. false avoids rewriting a string that is
					// already stored.
					processEnvelope(licenseString);
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							doFinalWork(false);
						}
					});

					
				}

			});
			thread.start();
		}
		else
			exception = new Exception("Unlock code not stored in preferences!");
	}
	
	public void readLicenseFromServer()
	{
		isSuccessfulyFinished = false;

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				doReadLicenseFromServer();
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// true saves the downloaded envelope, since preferences do not yet hold
						// it.
						doFinalWork(true);
					}
				});

				
			}

		});
		thread.start();

	}



	/**
	 * Checks in order that at least one feature was parsed and that this application's feature is
	 * among them. For example, a license owning only "x" when the app needs "y" fails with
	 * InvalidApplicationLicenseException, the stored code is removed and onLicenseError fires.
	 */
	private void doFinalWork(boolean saveRawLicense){
				
		if (exception == null && isLicenseEmpty())
        	exception = new EmptyLicenseException("License is empty!");

		if (exception == null && !isFeatureOwned(BradetorCommon.getApplicationFeature(context)))
        	exception = new InvalidApplicationLicenseException("This unlock code is not valid for this application!");

		if (exception == null)
		{
			isSuccessfulyFinished = true;
			if (saveRawLicense){
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(context.getResources().getString(R.string.key_bradetor_license), rawString);
				editor.commit();
			}
			if (listener != null)
				listener.onLicenseProcessed();
		}
		else
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.remove(context.getResources().getString(R.string.key_bradetor_license));
			editor.commit();
			rawString = "";
			// An empty license is cleared without notifying the listener; other failures call
			// onLicenseError.
			if (!exception.getClass().equals(EmptyLicenseException.class) && listener != null)
				listener.onLicenseError();
		}
	
	}
	
	/**
	 * Any status other than 200 becomes an HttpException; protocol, I/O and HTTP errors are stored
	 * in exception instead of propagating to the worker thread.
	 */
	private void doReadLicenseFromServer()
	{

		HttpPost httppost = new HttpPost(BRADETOR_LICENSE_URL);
		// Disable the Expect: 100-continue handshake
		HttpProtocolParams.setUseExpectContinue(httppost.getParams(), false);

		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("hashed_imei", BradetorCommon.getHashedIMEI(context)));
			nameValuePairs.add(new BasicNameValuePair("feature", BradetorCommon.getApplicationFeature(context)));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			httppost.setEntity(entity);

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK)
			{
				InputStream instream = response.getEntity().getContent();
				// Stored before parsing so doFinalWork can persist exactly what the server sent.
				rawString = BradetorCommon.inputStreamToString(instream);
				processEnvelope(rawString);
			}
			else
				throw new HttpException("HTTP status code: " + statusCode);

		}
		catch (ClientProtocolException e)
		{
			exception = e;
		}
		catch (IOException e)
		{
			exception = e;
		}
		catch (HttpException e)
		{
			exception = e;
		}

	}

	private void processEnvelope(String string)
	{
		String envelopeXml = string;
		SignedEnvelopeXml env = new SignedEnvelopeXml(envelopeXml, PUBLIC_KEY_RSA_BASE64);

		// Its data is parsed only when the envelope was read and reports a valid signature;
		// otherwise the envelope's own exception or a CorruptedSignatureLicenseException is
		// recorded.
		if (env.isSuccessfulyFinished())
		{	
			if (env.isValid())
				processXml(env.getData());
			else
				exception = new CorruptedSignatureLicenseException("Unlock code signature is corrupted.");
		}
		else
			exception = env.getException();
	}


	/**
	 * Expects license > owner_id, then features > feature* with codename, valid_from and
	 * valid_till children. Each require throws XmlPullParserException on any other shape, and
	 * every exception ends up in the exception field.
	 */
	private void processXml(String xml)
	{
		String tagname;
		valid_features = new HashSet<String>();

		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			Reader reader = new StringReader(xml);
			parser.setInput(reader);

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "license");
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "owner_id");
			// nextText leaves the parser on the owner_id end tag, which the require below relies
			// on.
			owner_id = parser.nextText().trim();
            String hashed_id = BradetorCommon.getHashedIMEI(context);
			
            isOwnerOK = owner_id.equals(hashed_id);            
            // Thrown before any feature is read, and caught by the generic catch at the end.
            if (!isOwnerOK)
                throw new InvalidDeviceLicenseException("License is not for this device!");
            
			parser.require(XmlPullParser.END_TAG, null, "owner_id");
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "features");
			parser.nextTag();

			String codename = null;
			// With no feature elements, the parser already sits on the features end tag, whose
			// name ends the loop at once.
			while (parser.getName().equals("feature"))
			{
				codename = null;

				// Children may come in any order; the first tag that is none of the three,
				// normally the feature end tag, leaves the loop. For example, a codename of "gif"
				// plus a valid_till of "0" adds "gif", while a non-numeric time throws
				// NumberFormatException and aborts the parse.
				while (true)
				{
					parser.nextTag();
					tagname = parser.getName();
					if (tagname.equals("codename"))
					{
						codename = parser.nextText().trim();
					}
					else if (tagname.equals("valid_from"))
					{
						// validity times are parsed but not checked
						@SuppressWarnings("unused")
						long valid_from = Long.parseLong(parser.nextText().trim());
					}
					else if (tagname.equals("valid_till"))
					{
						@SuppressWarnings("unused")
						long valid_till_sec = Long.parseLong(parser.nextText().trim());
					}
					else
						break;
				}
				// A feature without a codename is skipped rather than rejected.
				if (codename != null){
					valid_features.add(codename);
				}
				parser.require(XmlPullParser.END_TAG, null, "feature");
				parser.nextTag();
			}

			parser.require(XmlPullParser.END_TAG, null, "features");
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "license");

		}
		catch (XmlPullParserException e)
		{
			exception = e;
		}
		catch (IOException e)
		{
			exception = e;
		}
		catch (Exception e)
		{
			exception = e;
		}
	}

	/**
	 * These inner exception types mark each failure kind; callers tell them apart by their exact
	 * class.
	 */
	@SuppressWarnings("serial")
	public class CorruptedSignatureLicenseException extends Exception
	{
		public CorruptedSignatureLicenseException(String detailMessage)
		{
			super(detailMessage);
		}
	}

	@SuppressWarnings("serial")
	public class InvalidApplicationLicenseException extends Exception
	{
		public InvalidApplicationLicenseException(String detailMessage)
		{
			super(detailMessage);
		}
	}

	@SuppressWarnings("serial")
	public class InvalidDeviceLicenseException extends Exception
	{
		public InvalidDeviceLicenseException(String detailMessage)
		{
			super(detailMessage);
		}
	}

	@SuppressWarnings("serial")
	public class EmptyLicenseException extends Exception
	{
		public EmptyLicenseException(String detailMessage)
		{
			super(detailMessage);
		}
	}

	/**
	 * Both callbacks run on the manager's Handler thread after the stored code has already been
	 * saved or removed.
	 */
	public interface BradetorSignedLicenseManagerListener
	{
		public void onLicenseProcessed();

		public void onLicenseError();
	}
	
	/**
	 * Empty after a failed run, and null when no license string has been read.
	 */
	public String getRawString(){
		return rawString;
	}

}
