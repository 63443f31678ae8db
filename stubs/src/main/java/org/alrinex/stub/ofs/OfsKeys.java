/*
 * Part of the stand-in for the OFS server: the key pairs of SVM, SVX, the voucher publisher and the
 * demo user, made afresh at each start, and the ids the stand-ins and the settings share.
 */
package org.alrinex.stub.ofs;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

public final class OfsKeys {

	public static final String SVM_ID = "svm-abc-1";
	public static final String SVX_ID = "svx-1";
	public static final String PUBLISHER = "vp-1";
	public static final String USER_VS = "VS-1001";
	public static final String ABC_WALLET_VS = "VS-2001";
	public static final String SVX_WALLET_VS = "VS-3001";
	public static final String VOUCHER_INDEX = "idx-1001";
	public static final String VOUCHER_CAP = "cap-rw-1001";

	public static KeyPair SVM;
	public static KeyPair SVX;
	public static KeyPair VP;
	public static KeyPair USER;

	private OfsKeys() {
	}

	/**
	 * Make new RSA key pairs for SVM, SVX, the voucher publisher and the user.
	 */
	public static void make() throws GeneralSecurityException {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		SVM = gen.generateKeyPair();
		SVX = gen.generateKeyPair();
		VP = gen.generateKeyPair();
		USER = gen.generateKeyPair();
	}
}
