package quararix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import quararix.QuararixException;

public class EncryptUtil {
	/**
	 * An AES cipher in encrypt mode. Its 128-bit key is the start of the SHA-256 digest of the
	 * setting encryptKey.
	 */
	public static Cipher getEncryptCipher() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(ServerUtil.getSetting("encryptKey").getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
			return cipher;
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
}
