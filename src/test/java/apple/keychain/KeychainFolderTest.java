package apple.keychain;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the tests that use the keychain folder (KEYCHAIN_DIR): makes certificates, under a root
 * CA of the test's own, and empties the folder before each test.
 */
abstract class KeychainFolderTest {
    static final Path DIR = Paths.get(System.getenv("KEYCHAIN_DIR"));
    static final long DAY = 24L * 60 * 60 * 1000;
    private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    KeyPair rootKeys;
    X509Certificate root;

    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    static ContentSigner signer(KeyPair keys) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
    }

    /** A certificate for subject and its keys, signed by issuer's keys; ca marks it a CA. */
    static X509Certificate cert(String subject, KeyPair keys, String issuer, KeyPair issuerKeys,
                                boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Principal(issuer), BigInteger.valueOf(serial.incrementAndGet()),
                new Date(now - DAY), new Date(now + DAY), new X500Principal(subject), keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKeys)));
    }

    /** An end-entity certificate issued by root. */
    X509Certificate leafOf(String subject) throws Exception {
        return cert(subject, keys(), "CN=Root", rootKeys, false);
    }

    static void write(String file, byte[] data) throws Exception {
        Path path = DIR.resolve(file);
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }

    /**
     * Makes a new root, empties the keychain folder, making it when missing, and drops Keychain's
     * cached stores.
     */
    @BeforeEach
    void reset() throws Exception {
        rootKeys = keys();
        root = cert("CN=Root", rootKeys, "CN=Root", rootKeys, true);
        if (Files.exists(DIR)) {
            try (Stream<Path> paths = Files.walk(DIR)) {
                paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(DIR))
                        .forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(DIR);
        Keychain.sCAcerts = null;
        Keychain.sUserCerts = null;
        Keychain.sAliasToCertMap = null;
    }
}
