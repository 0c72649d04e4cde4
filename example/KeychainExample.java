import apple.keychain.Keychain;
import apple.keychain.KeychainGlobals;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Usage: KeychainExample [-XX:option ...] [certificate-file ...]
 * Adds each certificate file (DER or PEM) to the keychain, then lists every alias with its
 * certificate's subject and the length of its chain.
 */
public class KeychainExample {
    public static void main(String[] args) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (String file : KeychainGlobals.parseOptions(args)) {
            try (InputStream in = new FileInputStream(file)) {
                System.out.println("addCert " + file + ": " + Keychain.addCert(cf.generateCertificate(in)));
            }
        }
        String[] aliases = Keychain.getAliases();
        Arrays.sort(aliases);
        for (String alias : aliases) {
            X509Certificate cert = Keychain.getCert(alias);
            X509Certificate[] chain = Keychain.getCertChain(cert);
            System.out.println(alias + ": " + cert.getSubjectX500Principal() + ", "
                    + (chain == null ? "chain broken" : "chain of " + chain.length));
        }
    }
}
