/*
 * Loads the user's identities and RSA keys from the plug-in settings once, at construction, and
 * hands them out through getters. Identity strings default to empty when absent. The private key
 * is read as Base64-encoded PKCS#8 and the three public keys as Base64-encoded X.509, all through
 * one RSA KeyFactory.
 */
package org.alrinex.spark;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.spark.util.log.Log;

/**
 * The user's keys and identities, read from the plug-in's settings.
 */
public final class VsSecrets {

	private PrivateKey m_PrivKey;
	private PublicKey m_SVMKey;
	private PublicKey m_SVXKey;
	private PublicKey m_VPKey;
	private String m_SVMId;
	private String m_SVXId;
	private String m_VSnumber;
	private String m_Publisher;
	private String m_VoucherIndex;
	private String m_VouchRWCap;

	public VsSecrets(Properties settings) {
		m_SVMId = settings.getProperty("svm.id", "");
		m_SVXId = settings.getProperty("svx.id", "");
		m_VSnumber = settings.getProperty("vs.number", "");
		m_Publisher = settings.getProperty("publisher", "");
		m_VoucherIndex = settings.getProperty("voucher.index", "");
		m_VouchRWCap = settings.getProperty("voucher.cap", "");
		// The keys are read in the order private, SVM, SVX, VP. A GeneralSecurityException at any
		// step is only logged, so that key and every later one stay null and their getters return
		// null.
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			m_PrivKey = kf.generatePrivate(new PKCS8EncodedKeySpec(
					Base64.decode(settings.getProperty("key.user.private", ""))));
			m_SVMKey = kf.generatePublic(new X509EncodedKeySpec(
					Base64.decode(settings.getProperty("key.svm.public", ""))));
			m_SVXKey = kf.generatePublic(new X509EncodedKeySpec(
					Base64.decode(settings.getProperty("key.svx.public", ""))));
			m_VPKey = kf.generatePublic(new X509EncodedKeySpec(
					Base64.decode(settings.getProperty("key.vp.public", ""))));
		}
		catch (GeneralSecurityException gse) {
			Log.error("Unable to read the keys from the settings", gse);
		}
	}

	public PrivateKey getPrivKey() {
		return m_PrivKey;
	}

	public PublicKey getSVMKey() {
		return m_SVMKey;
	}

	public PublicKey getSVXKey() {
		return m_SVXKey;
	}

	public PublicKey getVPKey() {
		return m_VPKey;
	}

	public String getSVMId() {
		return m_SVMId;
	}

	public String getSVXId() {
		return m_SVXId;
	}

	public String getVSnumber() {
		return m_VSnumber;
	}

	public String getPublisher() {
		return m_Publisher;
	}

	/**
	 * Returns the index as bytes in the platform default charset, as a new array on each call.
	 */
	public byte[] getVoucherIndex() {
		return m_VoucherIndex.getBytes();
	}

	public String getVouchRWCap() {
		return m_VouchRWCap;
	}
}
