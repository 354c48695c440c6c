package de.telderel.georepo.server.tools;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;

/**
 * Decrypts values stored AES-encrypted (the mailing password of an app key) with the key phrase of the init
 * parameter GEOREPO_AES_KEY. The stored form is what
 * {@code openssl enc -aes-256-cbc -pbkdf2 -a -pass pass:<key>} writes: base64 of "Salted__", 8 bytes salt and
 * the cipher text; key and IV come from PBKDF2-HMAC-SHA256 (10000 rounds) of the key phrase and the salt.
 */
public class AESGenerator {

	private final String keyPhrase;

	public AESGenerator(ServletContext ctx) {
		this.keyPhrase = ctx.getInitParameter("GEOREPO_AES_KEY");
	}

	public String decrypt(String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
		byte[] data = Base64.getMimeDecoder().decode(encrypted);
		if (data.length < 16 || !new String(data, 0, 8, StandardCharsets.US_ASCII).equals("Salted__")) {
			throw new BadPaddingException("Not an AES encrypted value.");
		}
		PBEKeySpec spec = new PBEKeySpec(keyPhrase.toCharArray(), Arrays.copyOfRange(data, 8, 16), 10000, 48 * 8);
		byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"),
				new IvParameterSpec(keyAndIv, 32, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}
}
