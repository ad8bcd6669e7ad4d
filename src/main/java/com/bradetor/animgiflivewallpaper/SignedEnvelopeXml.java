package com.bradetor.animgiflivewallpaper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import biz.source_code.base64Coder.Base64Coder;

/**
 * This class validates the signed XML (signature included in the XML) 
 * with the given public key
 *
 */
public class SignedEnvelopeXml
{
	private String data;
	private byte[] signature; 
	private boolean valid;
	private Exception exception = null;
	/**
	 * True whenever no exception occurred, even if the signature did not match; check isValid
	 * separately.
	 */
	private boolean isSuccessfulyFinished = false; 
	private PublicKey publicKey;
	

	// Constructor that takes the XML string and public key (base64 String)
	public SignedEnvelopeXml(String xml, String pubKeyBase64)
	{	
		try
		{	
			// The key is decoded first, so a bad key stops processing before the XML is parsed.
			publicKey = getPublicKey(pubKeyBase64);
			processXml(xml);			
			// Any exception from the key, the XML or verification lands in exception, and valid
			// then stays false.
			verifySignature();
		}
		catch (Exception e)
		{
			exception = e;
		}
		isSuccessfulyFinished = (exception == null);
	}


	// Constructor that takes the xml bytes and base64 public key
	public SignedEnvelopeXml(byte[] xmlUTF8, String pubKeyBase64)
	{
		// The bytes are decoded with the platform default charset.
		this(new String(xmlUTF8), pubKeyBase64);
	}
	
	
	public String getData()
	{
		return data;
	}
	
	
	public boolean isValid()
	{
		return valid;
	}

	
	public Exception getException()
	{
		return exception;
	}
	
	
	public boolean isSuccessfulyFinished()
	{
		return isSuccessfulyFinished;
	}

	
	
	// Processes the xml in following format: ("data" and "signature" are the Base64 strings)
	//<?xml version="1.0"?>
	//<envelope>
	// <data>abcef..</data>
	// <signature>abcef..</signature>
	//</envelope>	
	private void processXml(String xml)
		throws XmlPullParserException, IOException
	{
		// Get the xml parser		
		XmlPullParser myParser = XmlPullParserFactory.newInstance()
								 .newPullParser();
		// xml string to reader 
		Reader in = new StringReader(xml);
		// feed the parser with reader
		myParser.setInput(in);
		
		// parse the xml
		myParser.nextTag();
		// The elements must appear exactly in the order envelope, data, signature; anything else
		// throws.
		myParser.require(XmlPullParser.START_TAG, null, "envelope");		
		
		myParser.nextTag();
		myParser.require(XmlPullParser.START_TAG, null, "data");
		// Whitespace around the Base64 text is trimmed before decoding.
		String data_b64 = myParser.nextText().trim();
		myParser.require(XmlPullParser.END_TAG, null, "data");
		
		myParser.nextTag();
		myParser.require(XmlPullParser.START_TAG, null, "signature");		
		String signature_b64 = myParser.nextText().trim();
		myParser.require(XmlPullParser.END_TAG, null, "signature");
		
		myParser.nextTag();
		myParser.require(XmlPullParser.END_TAG, null, "envelope");		
		
		// decode the Base64 values
		data = Base64Coder.decodeString(data_b64);
		// Verification runs over data.getBytes(), the default-charset encoding of the decoded
		// string.
		signature = Base64Coder.decode(signature_b64);
	}
		
	
	// check the signature with given data and public key
	private void verifySignature() 
		throws NoSuchAlgorithmException, SignatureException, InvalidKeyException
	{
			// generate the Signature Object, set the algo used which is
			// SHA1withRSA padding PKCS#1
			Signature sgn = Signature.getInstance("SHA1withRSAEncryption");
			// initialize with our public key
			sgn.initVerify(publicKey);
			// update with the data that we got from XML
			sgn.update(data.getBytes());
			// do the verification with the signature decoded from base64
			valid = sgn.verify(signature);	
	}

	// get the public key from the given base64 string
	private PublicKey getPublicKey(String pubKeyBase64)
		throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		//get the public key bytes from base64 string
		byte[] pubKeyBytes = Base64Coder.decode(pubKeyBase64);
		// we're using RSA
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    // default spec as X509EncodedKeySpec
	    X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(pubKeyBytes);
	    // create the public key object
	    RSAPublicKey pubKey = (RSAPublicKey)keyFactory.generatePublic(pubSpec); 
		
	    // The input must be an X.509 SubjectPublicKeyInfo encoding of an RSA key; otherwise key
	    // generation or the cast throws.
	    return pubKey;
	}
}
