/*
 * Tests for the encryption, AS2, SQL and file-parsing tasks. Keys, certificates, an HTTP endpoint
 * and an in-memory H2 database are built inside each test. Every test runs its job through Jobs
 * and checks the tracker, the items passed on, or what reached the service. PGP and CMS share
 * roundTrip: it encrypts one file with one task, and a second task decrypts it into another
 * folder.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.crushftp.client.Common;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class DataTasksTest {
	/**
	 * Generates a fresh 2048-bit RSA key pair on every call, so no key is shared between tests.
	 */
	static KeyPair rsa()throws Exception{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/**
	 * Writes the bytes into Jobs.dir and returns the file's path. With armor, closing o first
	 * writes the ASCII armor footer; out is closed after it. Without armor, o and out are the same
	 * stream, so it is closed twice.
	 */
	static String write(String name, byte[] b, boolean armor)throws Exception{
		File f = new File(Jobs.dir, name);
		FileOutputStream out = new FileOutputStream(f);
		OutputStream o = armor ? new ArmoredOutputStream(out) : out;
		o.write(b);
		o.close();
		out.close();
		return f.getPath();
	}

	/** Encrypts the file, then decrypts it into a new folder, and returns what came out there. */
	static String roundTrip(String type, String... prefs)throws Exception{
		// Decryption goes into its own new folder. This keeps the decrypted a.txt apart from the
		// original a.txt in the input folder.
		String out = Files.createTempDirectory(Jobs.dir.toPath(), "out") + "/";
		// Builds "pgp_mode" or "cms_mode" from the type. The same key is set to encrypt on the
		// first task and to decrypt on the second.
		String mode = type.toLowerCase() + "_mode";
		// prefs[0] and prefs[1] are a key and value for the encrypt task, and prefs[2] and
		// prefs[3] are the same for the decrypt task. prefs[4] is the key that receives the
		// password "pw", stored in encrypted form. The decrypt task works on the items that enc
		// passed on.
		Properties t = Jobs.run(Jobs.job(Jobs.task(type, "enc", mode, "encrypt", prefs[0], prefs[1]), Jobs.task(type, "dec", mode, "decrypt", "destPath", out, prefs[2], prefs[3], prefs[4], Common.encryptDecrypt("pw", true))), Jobs.files("a.txt", "secret"));
		assertEquals("completed", t.getProperty("status"));
		// The encrypted item's name is the source name with ".pgp" or ".p7m" appended.
		assertTrue(((Properties)Jobs.out(t, "enc").elementAt(0)).getProperty("name").matches("a.txt.(pgp|p7m)"));
		return Jobs.read(out + "a.txt");
	}

	@Test
	void pgpEncryptsThenDecrypts()throws Exception{
		PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		// The secret key is locked with "pw" under AES-256, the password roundTrip hands to the
		// decrypt task.
		PGPSecretKey k = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa(), new Date()), "me", sha1, null, null, new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build("pw".toCharArray()));
		// The armored public key goes to the encrypt task and the armored secret key to the
		// decrypt task, both under pgp_key.
		assertEquals("secret", roundTrip("Pgp", "pgp_key", write("pub.asc", k.getPublicKey().getEncoded(), true), "pgp_key", write("sec.asc", k.getEncoded(), true), "pgp_key_password"));
	}

	@Test
	void cmsEnvelopesThenOpens()throws Exception{
		KeyPair kp = rsa();
		X500Name n = new X500Name("CN=me");
		// Builds a self-signed certificate: subject and issuer are both CN=me, the serial is 1,
		// and validity starts and ends at the current time.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.ONE, new Date(), new Date(), n, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The entry alias is "me", and both the key and the store use the password "pw". The
		// decrypt task receives that password through cms_keystore_pass.
		ks.setKeyEntry("me", kp.getPrivate(), "pw".toCharArray(), new Certificate[]{cert});
		FileOutputStream out = new FileOutputStream(new File(Jobs.dir, "me.p12"));
		ks.store(out, "pw".toCharArray());
		out.close();
		// The encrypt task gets only the DER certificate, unarmored. The decrypt task gets the
		// PKCS12 store holding the private key.
		assertEquals("secret", roundTrip("Cms", "cms_cert", write("me.cer", cert.getEncoded(), false), "cms_keystore", Jobs.dir + "/me.p12", "cms_keystore_pass"));
	}

	@Test
	void as2SendsAndKeepsTheMdnOrFails()throws Exception{
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		Vector got = new Vector();
		s.createContext("/as2", x -> {
			// Records AS2-From, AS2-To, Subject, Disposition-Notification-To and the body, joined
			// into one string. The expected "meyousmehi" is me, you, s, me and hi, so the
			// notification address carries the from value.
			got.add(x.getRequestHeaders().getFirst("AS2-From") + x.getRequestHeaders().getFirst("AS2-To") + x.getRequestHeaders().getFirst("Subject") + x.getRequestHeaders().getFirst("Disposition-Notification-To") + new String(x.getRequestBody().readAllBytes()));
			// Replies with a 3-byte body, "MDN". The task is expected to store that body on the
			// item as as2_mdn.
			x.sendResponseHeaders(200, 3);
			x.getResponseBody().write("MDN".getBytes());
			x.close();
		});
		s.start();
		String url = "http://localhost:" + s.getAddress().getPort();
		Properties t = Jobs.run(Jobs.job(Jobs.task("As2", "as2", "as2_url", url + "/as2", "as2_from", "me", "as2_to", "you", "as2_subject", "s")), Jobs.files("a.txt", "hi"));
		assertEquals(Arrays.asList("meyousmehi"), got);
		assertEquals(Arrays.asList("MDN"), Jobs.values(Jobs.out(t, "as2"), "as2_mdn"));
		// The server has no context at /none and answers 404, so this send fails and the job ends
		// as completed-errors.
		assertEquals("completed-errors", Jobs.run(Jobs.job(Jobs.task("As2", "as2", "as2_url", url + "/none")), Jobs.files("a.txt", "hi")).getProperty("status"));
		s.stop(0);
	}

	@Test
	void sqlUpdatesAndQueries()throws Exception{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection is dropped.
		// That lets the job's own connections, opened later, see table t.
		DriverManager.getConnection("jdbc:h2:mem:d;DB_CLOSE_DELAY=-1", "sa", "pw").createStatement().execute("CREATE TABLE t(name VARCHAR, size INT)");
		// These connection prefs are shared by both SQL tasks; the password is stored in encrypted
		// form.
		String[] db = {"sql_driver", "org.h2.Driver", "sql_url", "jdbc:h2:mem:d", "sql_user", "sa", "sql_pass", Common.encryptDecrypt("pw", true)};
		Properties ins = Jobs.task("SQL", "ins", db), sel = Jobs.task("SQL", "sel", db);
		// sql_values holds one line per "?". Each line is filled from the current item, so each
		// file inserts its name and byte size.
		ins.putAll(Jobs.task("SQL", "ins", "sql", "INSERT INTO t VALUES(?, ?)", "sql_values", "{name}\n{size}"));
		// The select passes on three items. The first has no NAME or SIZE. Then comes one item per
		// row, using H2's upper-case column names as keys, ordered by name.
		sel.putAll(Jobs.task("SQL", "sel", "sql", "SELECT name, size FROM t WHERE size > ? ORDER BY name", "sql_values", "0", "process_first", "true"));
		Properties t = Jobs.run(Jobs.job(ins, sel), Jobs.files("a.txt", "12", "b.txt", "345"));
		// Each insert updates exactly one row, one per file.
		assertEquals(Arrays.asList("1", "1"), Jobs.values(Jobs.out(t, "ins"), "sql_update_count"));
		assertEquals(Arrays.asList(null, "a.txt", "b.txt"), Jobs.values(Jobs.out(t, "sel"), "NAME"));
		// 2 and 3 are the byte counts of the contents "12" and "345".
		assertEquals(Arrays.asList(null, "2", "3"), Jobs.values(Jobs.out(t, "sel"), "SIZE"));
		sel.put("sql", "SELECT COUNT(*) n FROM t");
		sel.remove("sql_values");
		// The query is reused with no values and run with no items. N is 2 because the in-memory
		// table still holds the two rows inserted in the previous run.
		assertEquals(Arrays.asList("2"), Jobs.values(Jobs.out(Jobs.run(Jobs.job(sel), new Vector()), "sel"), "N"));
	}

	@Test
	void fileParserSplitsLines()throws Exception{
		// With a header and ";" as delimiter, the first line supplies the keys id and who, and
		// each later line becomes one item.
		Properties t = Jobs.run(Jobs.job(Jobs.task("FileParser", "p", "parser_header", "true", "parser_delimiter", ";")), Jobs.files("a.csv", "id;who\n1;x\n2;y"));
		assertEquals(Arrays.asList("x", "y"), Jobs.values(Jobs.out(t, "p"), "who"));
		t = Jobs.run(Jobs.job(Jobs.task("FileParser", "p")), Jobs.files("a.csv", "1,x\n2,y"));
		// Without parser settings, lines are split on commas and the keys are column1, column2 and
		// so on. The second line "2,y" gives "2" and "y".
		assertEquals(Arrays.asList("2", "y"), Arrays.asList(((Properties)Jobs.out(t, "p").elementAt(1)).getProperty("column1"), ((Properties)Jobs.out(t, "p").elementAt(1)).getProperty("column2")));
	}
}
