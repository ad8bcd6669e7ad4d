/*
 * Robolectric tests that open LicenseSettings with a bad stored code, or with no code while the
 * local server refuses. They check the error dialog's message and whether the stored code is gone.
 * The last test calls SignedEnvelopeXml directly with a freshly generated RSA key.
 */
package com.bradetor.animgiflivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import licenseserver.RefusingLicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The unlock code screen, the license server round trip and the signed envelope it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest
{
	/**
	 * This is the preference file the wallpaper reads. Robolectric gives each test a fresh
	 * application, so a stored code does not carry over to the next test.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AnimGifLiveWallpaper.SHARED_PREFS_NAME, 0);
	private final String licenseKey = RuntimeEnvironment.getApplication().getString(R.string.key_bradetor_license);

	/** Opens the screen, gives it focus and waits for the dialog that the check ends with. */
	private ShadowAlertDialog checkLicense() throws InterruptedException
	{
		Robolectric.buildActivity(LicenseSettings.class).setup().windowFocusChanged(true);
		// Up to 200 rounds of a 50 ms sleep followed by running queued main-looper work, about 10
		// s in all, before failing with "no dialog".
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		// Every caller expects an error, so a dialog with any other title fails here.
		assertEquals("Error", shadowOf(dialog).getTitle());
		return shadowOf(dialog);
	}

	private static String envelope(String data, byte[] signature)
	{
		// Both parts are Base64, with data ahead of signature; the swapped case below shows that
		// order is required. The data is encoded in the platform charset, which is enough for
		// these ASCII strings.
		return "<?xml version=\"1.0\"?><envelope><data>" + Base64.getEncoder().encodeToString(data.getBytes())
				+ "</data><signature>" + Base64.getEncoder().encodeToString(signature) + "</signature></envelope>";
	}

	@Test
	public void storedCodeThatIsNotXmlIsRefusedAndRemoved() throws Exception
	{
		prefs.edit().putString(licenseKey, "not an unlock code").commit();
		assertEquals("Cannot parse unlock code!", checkLicense().getMessage());
		assertNull(prefs.getString(licenseKey, null));
	}

	@Test
	public void storedCodeSignedWithAnotherKeyIsCorruptedAndRemoved() throws Exception
	{
		// 128 zero bytes: the envelope parses, but the signature does not verify, so the check
		// reports corruption and deletes the code.
		prefs.edit().putString(licenseKey, envelope("<license/>", new byte[128])).commit();
		assertEquals("Unlock code signature is corrupted.", checkLicense().getMessage());
		assertNull(prefs.getString(licenseKey, null));
	}

	@Test
	public void serverThatRefusesGivesAnErrorAndStoresNoCode() throws Exception
	{
		// With no stored code the check contacts the server on the loopback address. Its 403
		// becomes the dialog text, and nothing is stored.
		try (RefusingLicenseServer server = new RefusingLicenseServer()) {
			assertEquals("HTTP status code: 403", checkLicense().getMessage());
		}
		assertNull(prefs.getString(licenseKey, null));
	}

	@Test
	public void donateOpensTheBuyPage()
	{
		LicenseSettings screen = Robolectric.setupActivity(LicenseSettings.class);
		// Row 1 of the flattened list is the donate entry; its intent must carry the buy URI
		// computed for this same activity.
		Preference donate = (Preference) screen.getListView().getAdapter().getItem(1);
		assertEquals("Donate us", donate.getTitle());
		assertEquals(Intent.ACTION_VIEW, donate.getIntent().getAction());
		assertEquals(BradetorCommon.getBuyUri(screen), donate.getIntent().getData());
	}

	@Test
	public void envelopeIsValidOnlyForTheSignedDataInOrder() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update("<license/>".getBytes());
		byte[] signature = signer.sign();

		// The public key is passed as Base64 of its X.509 encoding, and the signature covers
		// exactly the bytes of "<license/>".
		SignedEnvelopeXml signed = new SignedEnvelopeXml(envelope("<license/>", signature), publicKey);
		assertTrue(signed.isSuccessfulyFinished());
		assertTrue(signed.isValid());
		assertEquals("<license/>", signed.getData());

		// The same signature on different data still parses but fails verification.
		SignedEnvelopeXml changed = new SignedEnvelopeXml(envelope("<license>x</license>", signature), publicKey);
		assertTrue(changed.isSuccessfulyFinished());
		assertFalse(changed.isValid());

		String swapped = "<envelope><signature>AAAA</signature><data>AAAA</data></envelope>";
		SignedEnvelopeXml outOfOrder = new SignedEnvelopeXml(swapped, publicKey);
		// With signature ahead of data, parsing fails and the exception is kept, not thrown.
		assertFalse(outOfOrder.isSuccessfulyFinished());
		assertNotNull(outOfOrder.getException());
	}
}
