/*
 * Turns strings into Base64 text of their AES ciphertext and back again. The key is built once per
 * instance from the CATCryptKey setting, read from the properties file named by the
 * LoginServletProperties system property. crypt and uncrypt share one cipher helper, which wraps
 * any security error in an IllegalArgumentException.
 */
package com.lanvebex.catweb.base.security.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptImpl is an implementation of CryptInterface based on AES. The key is the 16 characters of
 * the property CATCryptKey; crypted strings are Base64 text.
 */
public class CryptImpl implements CryptInterface
{
	private DirectoryAccessProperties diracProp = new DirectoryAccessProperties(
		System.getProperty("LoginServletProperties")
		);

	/**
	 * The UTF-8 bytes of CATCryptKey must have an AES key length (16, 24 or 32 bytes), or every
	 * cipher call fails in init.
	 */
	private SecretKeySpec key = new SecretKeySpec(
		diracProp.getProperty("CATCryptKey").getBytes(StandardCharsets.UTF_8), "AES");

	public String crypt(String str)
	{
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, str.getBytes(StandardCharsets.UTF_8)));
	}

	public String uncrypt(String str)
	{
		return new String(cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(str)), StandardCharsets.UTF_8);
	}

	private byte[] cipher(int mode, byte[] data)
	{
		try {
			// A new Cipher for each call means no cipher state carries over between calls.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(mode, key);
			return cipher.doFinal(data);
		} catch(GeneralSecurityException e) {
			System.out.println("Crypting error: "+e);
			throw new IllegalArgumentException("Crypting error: "+e);
		}
	}
}
