package tasks;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import org.bouncycastle.cms.bc.BcRSAKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.crypto.util.PrivateKeyFactory;

/**
 * CMS enveloped data: cms_mode encrypt envelopes each matching file for the X.509 certificate at
 * cms_cert as name.p7m; decrypt opens each matching .p7m file with the key in the PKCS#12 keystore at
 * cms_keystore and cms_keystore_pass. The files go to destPath (default the file's own folder) and are
 * passed on.
 */
public class CMSTask extends Task{
	public CMSTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		if(prefs.getProperty("cms_mode", "encrypt").equalsIgnoreCase("decrypt"))
			convertFiles(".p7m", null);
		else
			convertFiles(null, ".p7m");
	}

	public void convert(InputStream in, OutputStream out, Properties item)throws Exception{
		boolean encrypt = !prefs.getProperty("cms_mode", "encrypt").equalsIgnoreCase("decrypt");
		VRL kv = new VRL(url(encrypt ? "cms_cert" : "cms_keystore", item));
		GenericClient kc = connect(kv, new Properties());
		InputStream key = kc.download(kv.getPath(), 0, -1, true);
		if(encrypt)
			encrypt(in, out, key);
		else
			decrypt(in, out, key, Common.encryptDecrypt(prefs.getProperty("cms_keystore_pass", ""), false).toCharArray());
		key.close();
		kc.logout();
	}

	/** Writes in as enveloped data (AES-256) for the certificate (PEM or DER) in cert. */
	void encrypt(InputStream in, OutputStream out, InputStream cert)throws Exception{
		X509Certificate x509 = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(cert);
		CMSEnvelopedDataStreamGenerator g = new CMSEnvelopedDataStreamGenerator();
		g.addRecipientInfoGenerator(new BcRSAKeyTransRecipientInfoGenerator(new X509CertificateHolder(x509.getEncoded())));
		OutputStream eo = g.open(out, new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());
		in.transferTo(eo);
		eo.close();
	}

	/** Writes the content of the enveloped data in, opened with the keystore's key for its certificate. */
	void decrypt(InputStream in, OutputStream out, InputStream keystore, char[] pass)throws Exception{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(keystore, pass);
		String alias = null;
		for(Enumeration e = ks.aliases(); e.hasMoreElements();){
			String a = (String)e.nextElement();
			if(ks.isKeyEntry(a))
				alias = a;
		}
		RecipientInformation r = new CMSEnvelopedDataParser(in).getRecipientInfos().get(new JceKeyTransRecipientId((X509Certificate)ks.getCertificate(alias)));
		r.getContentStream(new BcRSAKeyTransEnvelopedRecipient(PrivateKeyFactory.createKey(ks.getKey(alias, pass).getEncoded()))).getContentStream().transferTo(out);
	}
}
