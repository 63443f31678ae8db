package org.alrinex.spark;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.spark.util.log.Log;

/**
 * Encoding helpers shared by the listeners: hybrid public key encryption of text blocks,
 * signatures and XML parsing.
 *
 * An encrypted block is Base64 (one line) of: the length of the RSA-wrapped AES key (2 bytes),
 * the wrapped key (RSA, PKCS#1 v1.5), the AES IV (16 bytes) and the AES/CBC ciphertext of the
 * UTF-8 text.
 */
public final class EncodingUtils {

	private static final SecureRandom M_Random = new SecureRandom();

	private EncodingUtils() {
	}

	/**
	 * Encrypt a text so that only the holder of the private key matching pubKey can read it.
	 *
	 * @return Base64 text, or null on failure
	 */
	public static String makeBase64PubkeyEncStr(String clear, PublicKey pubKey) {
		if (clear == null || pubKey == null) {
			return null;
		}
		try {
			KeyGenerator kGen = KeyGenerator.getInstance("AES");
			kGen.init(128);
			SecretKey aesKey = kGen.generateKey();
			byte[] iv = new byte[16];
			M_Random.nextBytes(iv);

			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] wrapped = rsa.doFinal(aesKey.getEncoded());

			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
			byte[] body = aes.doFinal(clear.getBytes("UTF-8"));

			ByteArrayOutputStream bos = new ByteArrayOutputStream(wrapped.length + body.length + 18);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort(wrapped.length);
			dos.write(wrapped);
			dos.write(iv);
			dos.write(body);
			dos.flush();
			return Base64.encodeBytes(bos.toByteArray(), Base64.DONT_BREAK_LINES);
		}
		catch (GeneralSecurityException gse) {
			Log.error("Unable to encrypt block", gse);
		}
		catch (IOException ioe) {
			Log.error("Unable to encrypt block", ioe);
		}
		return null;
	}

	/**
	 * Decrypt a block made by makeBase64PubkeyEncStr.
	 *
	 * @return the clear text, or null when encB64 is not such a block for this key
	 */
	public static String getStrFromBase64PubkeyEnc(String encB64, PrivateKey privKey) {
		if (encB64 == null || encB64.isEmpty() || privKey == null) {
			return null;
		}
		try {
			byte[] raw = java.util.Base64.getDecoder().decode(encB64.trim());
			if (raw.length < 2 + 16) {
				return null;
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(raw));
			int wLen = dis.readUnsignedShort();
			if (wLen <= 0 || raw.length < 2 + wLen + 16 + 16) {
				return null;
			}
			byte[] wrapped = new byte[wLen];
			dis.readFully(wrapped);
			byte[] iv = new byte[16];
			dis.readFully(iv);
			byte[] body = new byte[raw.length - 2 - wLen - 16];
			dis.readFully(body);

			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, privKey);
			byte[] keyBytes = rsa.doFinal(wrapped);

			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
			return new String(aes.doFinal(body), "UTF-8");
		}
		catch (Exception e) {
			// not a block for this key
			return null;
		}
	}

	/**
	 * Parse an XML text.
	 *
	 * @return its root element, or null when it does not parse
	 */
	public static Element buildElement(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		}
		catch (DocumentException de) {
			Log.error("Unable to parse XML", de);
			return null;
		}
	}

	/**
	 * Sign a text with SHA1withRSA.
	 *
	 * @return the signature as one line of Base64, or null on failure
	 */
	public static String sign(String data, PrivateKey privKey) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(privKey);
			sig.update(data.getBytes());
			return Base64.encodeBytes(sig.sign(), Base64.DONT_BREAK_LINES);
		}
		catch (GeneralSecurityException gse) {
			Log.error("Unable to sign data", gse);
			return null;
		}
	}

	/**
	 * Check a SHA1withRSA signature made by sign().
	 */
	public static boolean verify(String data, String b64sig, PublicKey pubKey) {
		if (data == null || b64sig == null || b64sig.isEmpty() || pubKey == null) {
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(pubKey);
			sig.update(data.getBytes());
			return sig.verify(java.util.Base64.getDecoder().decode(b64sig.trim()));
		}
		catch (GeneralSecurityException gse) {
			Log.error("Unable to verify signature", gse);
		}
		catch (IllegalArgumentException iae) {
			Log.error("Signature is not Base64", iae);
		}
		return false;
	}
}
