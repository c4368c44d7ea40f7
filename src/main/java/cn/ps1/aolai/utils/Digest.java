/*
 * Static AES decryption helper whose key is the 16-byte MD5 digest of a passphrase, which makes it
 * AES-128.
 */
package cn.ps1.aolai.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class Digest {

	/**
	 * Base64 of AES/ECB/PKCS5Padding under the MD5 of key; null where it fails.
	 */
	public static String decrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// MD5 always yields 16 bytes, so a key string of any length gives a valid AES-128 key.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
