/*
 * Converts files to and from OpenPGP: run picks which way the .pgp suffix goes, and convert, given
 * the source and target streams of one item, fetches the key at pgp_key and calls encrypt or
 * decrypt. Encryption writes one literal packet inside AES-256 data with an integrity packet;
 * decryption unwraps that shape, allowing one compression layer.
 */
package tasks;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP: pgp_mode encrypt writes each matching file encrypted to the armored public key at pgp_key
 * as name.pgp; decrypt writes each matching .pgp file decrypted with the armored secret key at pgp_key
 * and pgp_key_password. The files go to destPath (default the file's own folder) and are passed on.
 */
public class PgpTask extends Task{
	public PgpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		// Any pgp_mode other than "decrypt", in any letter case and including none, encrypts.
		if(prefs.getProperty("pgp_mode", "encrypt").equalsIgnoreCase("decrypt"))
			convertFiles(".pgp", null);
		else
			convertFiles(null, ".pgp");
	}

	public void convert(InputStream in, OutputStream out, Properties item)throws Exception{
		VRL kv = new VRL(url("pgp_key", item));
		GenericClient kc = connect(kv, new Properties());
		// The key file is fetched again for every item; getDecoderStream accepts it armored or
		// binary.
		InputStream key = PGPUtil.getDecoderStream(kc.download(kv.getPath(), 0, -1, true));
		if(prefs.getProperty("pgp_mode", "encrypt").equalsIgnoreCase("decrypt"))
			decrypt(in, out, key, Common.encryptDecrypt(prefs.getProperty("pgp_key_password", ""), false));
		else
			encrypt(in, out, key, item.getProperty("name"));
		key.close();
		kc.logout();
	}

	/** Writes in as an encrypted literal data packet for the last encryption key of the public key rings. */
	void encrypt(InputStream in, OutputStream out, InputStream key, String name)throws Exception{
		// Takes the last encryption-capable key over all rings, so a ring with a signing primary
		// key and an encryption subkey yields the subkey.
		PGPPublicKey k = null;
		for(Iterator rings = new PGPPublicKeyRingCollection(key, new BcKeyFingerprintCalculator()).getKeyRings(); rings.hasNext();){
			for(Iterator keys = ((PGPPublicKeyRing)rings.next()).getPublicKeys(); keys.hasNext();){
				PGPPublicKey pk = (PGPPublicKey)keys.next();
				if(pk.isEncryptionKey())
					k = pk;
			}
		}
		PGPEncryptedDataGenerator g = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
		g.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(k));
		// Passing a buffer makes the generator write partial-length packets, so the plaintext
		// length need not be known in advance.
		OutputStream eo = g.open(out, new byte[65536]);
		// The literal packet records the item's name and the current time; BINARY keeps the bytes
		// unchanged.
		OutputStream lo = new PGPLiteralDataGenerator().open(eo, PGPLiteralData.BINARY, name, new Date(), new byte[65536]);
		in.transferTo(lo);
		// Closing lo before eo ends the literal packet inside the encryption; closing eo adds the
		// integrity packet and leaves out open.
		lo.close();
		eo.close();
	}

	/** Writes the literal data of in, decrypted with the secret key that it was encrypted for. */
	void decrypt(InputStream in, OutputStream out, InputStream key, String pass)throws Exception{
		PGPSecretKeyRingCollection keys = new PGPSecretKeyRingCollection(key, new BcKeyFingerprintCalculator());
		PGPObjectFactory f = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
		// A leading marker packet is skipped by reading one more object; only one such skip is
		// made.
		Object o = f.nextObject();
		if(!(o instanceof PGPEncryptedDataList))
			o = f.nextObject();
		PGPPublicKeyEncryptedData d = null;
		PGPPrivateKey k = null;
		// The loop stops at the first recipient whose key ID is in the secret rings, leaving d and
		// k set for that recipient.
		for(Iterator it = ((PGPEncryptedDataList)o).getEncryptedDataObjects(); k == null && it.hasNext();){
			d = (PGPPublicKeyEncryptedData)it.next();
			PGPSecretKey sk = keys.getSecretKey(d.getKeyID());
			if(sk != null)
				k = sk.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(pass.toCharArray()));
		}
		o = new BcPGPObjectFactory(d.getDataStream(new BcPublicKeyDataDecryptorFactory(k))).nextObject();
		// One layer of compressed data, if present, is opened to reach the literal packet.
		if(o instanceof PGPCompressedData)
			o = new BcPGPObjectFactory(((PGPCompressedData)o).getDataStream()).nextObject();
		((PGPLiteralData)o).getInputStream().transferTo(out);
		// verify can only run once the content has been read to its end, so the output already
		// holds the data when this check fails.
		if(d.isIntegrityProtected() && !d.verify())
			throw new Exception("PGP integrity check failed");
	}
}
