/*
 * Decides whether one entry's key is an ECDSA signature over its name and the manager's package
 * name, and answers "success" or "fail". getStatus builds the signed text, decodes the key from
 * Base64 and verifies it against one public key. getVerifyKey derives that key once and keeps it
 * in a static field that all entries share. Every failure on the way, from bad Base64 to a missing
 * algorithm, ends in "fail".
 */
package org.fenmevex.moml.core.framework;

import android.util.Base64;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import org.fenmevex.moml.framework.pub.core.LicenseManager;

/**
 * One LICENSE entry of licenses.xml. Its key is valid only as the licensor's signature
 * (ECDSA P-256 with SHA-256, DER, Base64) of "name\npackage name"; status "success" then, "fail"
 * for any other key. A "fail" leaves LicenseManager to apply its trial rule.
 *
 * The public key checked against is a curve point derived from a public phrase (the first
 * SHA-256 value of phrase and counter that is an x coordinate on the curve), so no private key
 * for it is known to anyone and no valid key can be produced; this build ships none. Nothing
 * else - time, package, settings or classes present - makes the check pass.
 */
public final class LicenseEntry
{
	private static final String VERIFY_KEY_PHRASE = "MOML licence verification key, P-256";
	
	/**
	 * Shared by all entries and built on first use under the class lock, so it is derived at most
	 * once per process.
	 */
	private static PublicKey verifyKey = null;
	
	private LicenseManager manager;
	private String name;
	private String key;
	
	public LicenseEntry(LicenseManager manager, String name, String key)
	{
		this.manager = manager;
		this.name = name;
		this.key = key;
	}
	
	/**
	 * Hashes the phrase with a counter byte 0, 1, 2 and so on, until the hash reduced mod p is an
	 * x for which x^3+ax+b has a square root y. About half of all x qualify, so the loop usually
	 * ends after a few tries.
	 */
	private static synchronized PublicKey getVerifyKey() throws Exception
	{
		if (verifyKey == null)
		{
			AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
			params.init(new ECGenParameterSpec("secp256r1"));
			ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
			
			BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
			BigInteger a = spec.getCurve().getA();
			BigInteger b = spec.getCurve().getB();
			// p = 3 (mod 4), so a square root of r is r^((p+1)/4).
			BigInteger rootExp = p.add(BigInteger.ONE).shiftRight(2);
			byte[] phrase = VERIFY_KEY_PHRASE.getBytes("UTF-8");
			
			for (int counter = 0; verifyKey == null; counter++)
			{
				MessageDigest sha = MessageDigest.getInstance("SHA-256");
				sha.update(phrase);
				sha.update((byte) counter);
				BigInteger x = new BigInteger(1, sha.digest()).mod(p);
				
				BigInteger rhs = x.pow(3).add(a.multiply(x)).add(b).mod(p);
				BigInteger y = rhs.modPow(rootExp, p);
				
				// Squaring the candidate catches non-residues, for which r^((p+1)/4) is no root at
				// all.
				if (y.multiply(y).mod(p).equals(rhs))
				{
					// Of the two roots y and p-y exactly one is odd, because p is odd. Always
					// keeping the even one makes the point the same on every run.
					if (y.testBit(0))
						y = p.subtract(y);
					
					verifyKey = KeyFactory.getInstance("EC").generatePublic(
							new ECPublicKeySpec(new ECPoint(x, y), spec));
				}
			}
		}
		return verifyKey;
	}
	
	/**
	 * "success" for a valid key, "fail" otherwise (also for a key that is no Base64 signature).
	 */
	public String getStatus()
	{
		// A blank key or a missing name fails at once, before any crypto provider is asked.
		if (key == null || key.trim().length() == 0 || name == null)
			return "fail";
		
		try
		{
			byte[] signature = Base64.decode(key.trim(), Base64.DEFAULT);
			// The signed text is the name, a newline and the package name, turned into UTF-8 bytes
			// below.
			String licensed = name + "\n" + LicenseManager.getPackageNameOf(manager);
			
			Signature verifier = Signature.getInstance("SHA256withECDSA");
			verifier.initVerify(getVerifyKey());
			verifier.update(licensed.getBytes("UTF-8"));
			
			return verifier.verify(signature) ? "success" : "fail";
		}
		catch (Exception e)
		{
			return "fail";
		}
	}
}
