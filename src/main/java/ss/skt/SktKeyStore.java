/*
 * Loads a per-app bundle of key material and checks peer certificate chains against it.
 * rdSktKeyStore reads the zip twice: first rdAlias finds and decrypts the alias entry, then a
 * second pass decrypts the main and trust entries and loads both as PKCS12 stores with the same
 * password. The password and cipher are static and are reset at the start of each rdSktKeyStore,
 * so decryptData depends on that call coming first. chkCert combines signature chaining, trust
 * lookup and a root check against the main store's own chain.
 */
package ss.skt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.x509.X500Name;

public class SktKeyStore {

	/**
	 * Stored in lower case, and chkCertTrst and chkRootCa look up mainKeyStore with this value.
	 */
	private final String mainAlias;
	private final KeyStore mainKeyStore;
	private final KeyStore trstKeyStore;
	private static String keyStorePwd;
	private static Cipher cipher;

	private static final Logger log4j = LogManager.getLogger(SktKeyStore.class);

	public SktKeyStore(String alias, KeyStore main, KeyStore trust) throws KeyStoreException {
		this.mainAlias = alias.toLowerCase();
		this.mainKeyStore = main;
		this.trstKeyStore = trust;

		// The given alias must exist in the main store, or construction fails with a
		// RuntimeException.
		if (!mainKeyStore.containsAlias(alias)) {
			throw new RuntimeException("数据有误：" + alias);
		}
	}

	// The store file is a zip holding an encrypted alias entry plus the encrypted main and trust key stores
	public static SktKeyStore rdSktKeyStore(File storeFile, final String password)
			throws IOException, GeneralSecurityException {

		SktKeyStore.keyStorePwd = Objects.requireNonNull(password);
		// Clearing the cipher makes decryptData build a new one from the password just set,
		// instead of reusing one keyed with an earlier password.
		SktKeyStore.cipher = null;
		final String alias = SktKeyStore.rdAlias(storeFile);
		// A missing alias entry (null) or one that decrypts to blank text stops loading before the
		// second pass.
		if (StringUtils.isBlank(alias)) {
			throw new RuntimeException("STORE文件不完整");
		}
		KeyStore mainKeyStore, trstKeyStore;
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(storeFile), StandardCharsets.UTF_8)) {
			InputStream mainInputStream, trstInputStream;
			mainInputStream = trstInputStream = null;
			String mainStoreName, trstStoreName;
			ZipEntry ze;
			mainStoreName = alias + SktC.KSTORE_mainSfx;
			trstStoreName = alias + SktC.KSTORE_trstSfx;
			try {
				// Entries with other names, including the alias entry itself, are skipped. If an
				// expected entry is absent, its stream stays null, and KeyStore.load(null, …)
				// yields an empty store. For the main store, that means the constructor's alias
				// check fails.
				while ((ze = zin.getNextEntry()) != null) {
					String entryName = ze.getName();
					if (mainStoreName.equals(entryName)) {
						// Each matching entry is read fully and decrypted before the loop
						// advances, because ZipInputStream exposes only the current entry's bytes.
						mainInputStream = new ByteArrayInputStream(rdByteArr(zin, true));
					} else if (trstStoreName.equals(entryName)) {
						trstInputStream = new ByteArrayInputStream(rdByteArr(zin, true));
					}
				}
				mainKeyStore = rdKeyStore(mainInputStream, password);
				trstKeyStore = rdKeyStore(trstInputStream, password);
				return new SktKeyStore(alias, mainKeyStore, trstKeyStore);
			} finally {
				IOUtils.closeQuietly(mainInputStream);
				IOUtils.closeQuietly(trstInputStream);
			}
		}
	}

	public static String rdAlias(File keyStore) throws IOException, GeneralSecurityException {

		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(keyStore), StandardCharsets.UTF_8)) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				String entryName = entry.getName();
				if ((SktC.KSTORE_alias).equals(entryName)) {
					// The decrypted bytes become text using the platform default charset.
					return new String(rdByteArr(zin, true));
				}
			}
		}
		// Returns null when no entry carries the alias name, and rdSktKeyStore treats that as an
		// incomplete file.
		return null;
	}

	private static byte[] rdByteArr(ZipInputStream zin, boolean decrypt) throws GeneralSecurityException, IOException {
		// Reads from the current zip entry up to its end, not from the whole archive.
		byte[] data = IOUtils.toByteArray(zin);
		if (decrypt) {
			return decryptData(data);
		}
		return data;
	}

	private static byte[] decryptData(final byte[] data) throws GeneralSecurityException, IOException {
		if (cipher == null) {
			// The key is the 32 hex characters of the password's MD5, read as bytes, so a 256-bit
			// AES key; the cipher is built once per rdSktKeyStore call and reused until the next one.
			SecretKey deskey = new SecretKeySpec(DigestUtils.md5Hex(keyStorePwd).getBytes(), SktC.KSTORE_alg);
			cipher = Cipher.getInstance(SktC.KSTORE_alg);
			cipher.init(Cipher.DECRYPT_MODE, deskey);
		}
		// The one cipher serves every entry. CipherInputStream calls doFinal when the data ends,
		// which returns the cipher to its initialized state for the next entry.
		try (InputStream cis = new CipherInputStream(new ByteArrayInputStream(data), cipher)) {
			return IOUtils.toByteArray(cis);
		}
	}

	public static KeyStore rdKeyStore(InputStream in, String storepass)
			throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance(SktC.KSTORE_type);
		// Each PKCS12 store in the bundle opens with the same password that keys the bundle's
		// encryption.
		store.load(in, storepass.toCharArray());
		return store;
	}

	public KeyManagerFactory rdKeyManagerFactory(String passwd) throws GeneralSecurityException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(SktC.KMGR_alg);
		// The same password also unlocks the private key entries.
		kmf.init(mainKeyStore, passwd.toCharArray());
		return kmf;
	}

	/**
	 * Checks run in order: chain signatures, leaf trusted, issuer not trusted, issuer signed by
	 * the local root. With chain [peer, intermediate, root]: peer must equal the local main
	 * certificate or sit in the trust store, intermediate must not be trusted, and intermediate
	 * must verify with the public key of the last certificate in the main store's own chain.
	 */
	public void chkCert(Certificate[] chain) throws GeneralSecurityException {

		SktKeyStore.chkCertChain(chain);

		// A peer presenting the same certificate as this side's main entry counts as trusted.
		if (!chkCertTrst(chain[0])) {
			throw new CertificateException("验证失败，找不到对应的信任证书");
		}

		// The issuer of the peer certificate must not itself be a trusted end certificate
		if (chkCertTrst(chain[1])) {
			throw new CertificateException("验证失败，该证书的颁发者不允许颁发证书的");
		}

		chkRootCa(chain);
	}

	/**
	 * Each certificate must be signed by the one after it, so chain[i] verifies with chain[i+1]'s
	 * public key, and the last element is checked against nothing here. A null or empty chain
	 * throws. The subject common name of each X509 element is printed.
	 */
	public static void chkCertChain(Certificate[] chain) throws InvalidKeyException, CertificateException,
			NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
		Certificate result = null;
		if (chain != null && chain.length >= 1) {
			for (Certificate c : chain) {
				if (c instanceof X509Certificate) {
					try {
						System.out.println("chain " + new X500Name(((X509Certificate) c).getSubjectX500Principal().getName()).getCommonName());
					} catch (IOException e) {
						log4j.error("SktKeyStore.chkCertChain() 异常", e);
					}
				}
				if (result != null) {
					// The previous element is verified with the current element's key, so the
					// chain must run leaf first.
					result.verify(c.getPublicKey());
				}
				result = c;
			}
		} else {
			throw new CertificateException("证书链为空");
		}
	}

	public boolean chkCertTrst(Certificate cert) throws KeyStoreException {
		// The main store's own certificate counts as trusted. Otherwise the certificate must
		// appear in the trust store.
		Certificate c = mainKeyStore.getCertificate(mainAlias);
		if (c.equals(cert)) {
			return true;
		}
		String alias = trstKeyStore.getCertificateAlias(cert);
		// getCertificateAlias returns the alias of an entry whose certificate matches, and the
		// equals check confirms that same entry.
		return alias != null && trstKeyStore.getCertificate(alias).equals(cert);
	}

	public void chkRootCa(Certificate[] chain) throws CertificateException {
		try {
			// The local root is taken to be the last element of the main store's chain for
			// mainAlias.
			Certificate[] thischain = mainKeyStore.getCertificateChain(mainAlias);
			Certificate rootcert = thischain[thischain.length - 1];
			// The element before the peer chain's last one must be signed by the local root. In a
			// three-element chain that is index 1; in a two-element chain it is the leaf.
			chain[chain.length - 2].verify(rootcert.getPublicKey());
		} catch (CertificateException e) {
			throw e;
		} catch (SignatureException e) {
			throw new CertificateException(e);
		} catch (GeneralSecurityException e) {
			log4j.error("SktKeyStore.chkRootCa() 异常", e);
			throw new CertificateException(e);
		}
	}
}
