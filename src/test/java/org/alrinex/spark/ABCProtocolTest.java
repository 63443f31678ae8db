/*
 * Round-trips ABC blocks through the sign-then-encrypt wrapping that both sides use. seal appends
 * a signature over the block's XML and encrypts the whole to the receiver. parse wraps the
 * decrypted text in svmBlock and asserts that it parses. Fresh RSA key pairs for the server and
 * the user are made once per class, so each run signs and encrypts with new keys.
 */
package org.alrinex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ABC blocks between the plug-in and the game server: signed and encrypted on one side,
 * decrypted, parsed and verified on the other.
 */
public class ABCProtocolTest {

	private static KeyPair s_Server;
	private static KeyPair s_User;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		s_Server = gen.generateKeyPair();
		s_User = gen.generateKeyPair();
	}

	/** The server's side: body, signature over it, encrypted to the user. */
	private static String seal(ABCBlock block, KeyPair signer, PublicKey to) {
		// The signature covers only the body text, so the verifier must see that exact text before
		// the signature element.
		String body = block.getXML();
		return EncodingUtils.makeBase64PubkeyEncStr(body + "<signature>"
			+ EncodingUtils.sign(body, signer.getPrivate()) + "</signature>", to);
	}

	private static ABCBlock parse(String clear) {
		ABCBlock block = new ABCBlock(false);
		// The wrapper gives the body and the signature one root element so the block can be
		// parsed.
		assertTrue(block.parseBlock("<svmBlock>" + clear + "</svmBlock>"));
		return block;
	}

	private static ABCBlock balances() {
		ABCBlock rep = new ABCBlock();
		rep.setOpcode("REP_balances");
		rep.setBettorId(1017);
		rep.setBTCTotal(2.5);
		rep.setIBTotal(0.1);
		rep.setVFQTotal(120);
		return rep;
	}

	@Test
	public void sealedBlocksAreReadAndVerifiedOnTheOtherSide() {
		// Sealed with the user's public key and opened with the user's private key; the server's
		// public key then verifies the signature.
		ABCBlock got = parse(EncodingUtils.getStrFromBase64PubkeyEnc(
			seal(balances(), s_Server, s_User.getPublic()), s_User.getPrivate()));
		assertEquals(1017, got.getBettorId());
		assertEquals(2.5, got.getBTCTotal(), 1e-9);
		assertTrue(got.sigVerify(s_Server.getPublic()));

		// and a signed client request, as ABCListener sends it
		ABCClientBlock req = new ABCClientBlock();
		req.setOpcode("REQ_init_betting");
		req.setSessionId("s1");
		req.setBankroll(0.35);
		req.buildSigData();
		assertTrue(req.signXML(s_User.getPrivate()));
		String clear = EncodingUtils.getStrFromBase64PubkeyEnc(EncodingUtils.makeBase64PubkeyEncStr("<clientBlock>"
			+ req.getClientBlockXML() + "<signature>" + req.getSignature() + "</signature></clientBlock>",
			s_Server.getPublic()), s_Server.getPrivate());
		// Takes the client block XML that sits between the opening clientBlock tag and the
		// signature, which is the text the signature must match.
		String signedText = clear.substring("<clientBlock>".length(), clear.indexOf("<signature>"));
		assertTrue(EncodingUtils.verify(signedText, EncodingUtils.buildElement(clear).elementText("signature"),
			s_User.getPublic()));
	}

	@Test
	public void trancheHistoryOfTwoTranchesKeepsItsSignatureAndIds() {
		ABCBlock rep = new ABCBlock();
		rep.setOpcode("REP_tranche_hist");
		for (int tId = 1; tId <= 2; tId++) {
			// Tranche histories are inner-class instances created on the reply. Tranche 2 gets a
			// balance of 0.1 * 2 = 0.2, which is checked after the round trip.
			ABCBlock.TrancheHistory hist = rep.new TrancheHistory(tId, 12);
			hist.m_BtcBal = 0.1 * tId;
			hist.m_Active = true;
			rep.addTrancheHistory(hist);
		}
		ABCBlock got = parse(EncodingUtils.getStrFromBase64PubkeyEnc(
			seal(rep, s_Server, s_User.getPublic()), s_User.getPrivate()));
		assertTrue(got.sigVerify(s_Server.getPublic()));
		// Both size and order are checked, so parsing must keep the tranches in the order they
		// were added.
		assertEquals(2, got.getTrancheHistory().size());
		assertEquals(1, got.getTrancheHistory().get(0).m_TrancheId);
		assertEquals(2, got.getTrancheHistory().get(1).m_TrancheId);
		assertEquals(0.2, got.getTrancheHistory().get(1).m_BtcBal, 1e-9);
	}
}
