package cz.galrirex.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscator that uses AES to encrypt data.
 */
public class AESObfuscator {

	private static final String UTF8 = "UTF-8";
	private static final String KEYGEN_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";
	/**
	 * Fixed IV shared by both ciphers, so the same plaintext under the same key always encrypts to
	 * the same output.
	 */
	private static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};
	
	private static final String header = "net.robotmedia.billing.utils.AESObfuscator-1|";

	private Cipher mEncryptor;
	private Cipher mDecryptor;

	/**
	 * @param salt
	 *            an array of arbitrary bytes to use for salting the input.
	 * @param password
	 *            used for generating the AES key.
	 */
	public AESObfuscator(byte[] salt, String password) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
			// Uses 1024 iterations and a 256-bit key length; the derived bytes are rewrapped as a
			// plain AES key for the CBC ciphers below.
			KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1024, 256);
			SecretKey tmp = factory.generateSecret(keySpec);
			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
			mEncryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
			mEncryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
			mDecryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
			mDecryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String obfuscate(String original) {
		try {
			// A null input passes through as null instead of being encrypted.
			return original == null ? null : Base64.encode(mEncryptor.doFinal((header + original).getBytes(UTF8)));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Invalid environment", e);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}
	
	public String unobfuscate(String obfuscated) throws ValidationException {
		try {
			if (obfuscated == null) {
				return null;
			}
			String result = new String(mDecryptor.doFinal(Base64.decode(obfuscated)), UTF8);
			// the decrypted text must start with the header
			int headerIndex = result.indexOf(header);
			// A wrong key usually fails earlier with BadPaddingException; when the padding happens
			// to decode, the missing header still rejects the result.
			if (headerIndex != 0) {
				throw new ValidationException("Header not found (invalid data or key):" + obfuscated);
			}
			return result.substring(header.length(), result.length());
		} catch (Base64DecoderException e) {
		    throw new ValidationException(e.getMessage() + ":" + obfuscated);
		} catch (IllegalBlockSizeException e) {
			throw new ValidationException(e.getMessage() + ":" + obfuscated);
		} catch (BadPaddingException e) {
			throw new ValidationException(e.getMessage() + ":" + obfuscated);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Invalid environment", e);
		}

	}
	
	public class ValidationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ValidationException() {}

		public ValidationException(String s) {
			super(s);
		}
	}
}
