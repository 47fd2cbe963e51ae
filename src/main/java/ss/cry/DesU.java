/*
 * Decrypts byte arrays with a symmetric cipher whose algorithm, transformation, key and IV come
 * from SsC constants. The key and IV are built once at class load, while decodeByte creates a new
 * Cipher on each call because Cipher objects hold state between calls.
 */
package ss.cry;

import base.SsC;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesU {

	/**
	 * String.getBytes() uses the platform default charset, so the key bytes depend on the JVM's
	 * encoding.
	 */
	private static final SecretKey secretKey = new SecretKeySpec(SsC.CRY_secretKey.getBytes(),
			SsC.CRY_alg);

	private static final AlgorithmParameterSpec iv = new IvParameterSpec(
			SsC.CRY_vecKey.getBytes());

	public static byte[] decodeByte(byte[] bytes) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		Cipher deCipher = Cipher.getInstance(SsC.CRY_instanceParm);
		deCipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
		return deCipher.doFinal(bytes);
	}
	

}
