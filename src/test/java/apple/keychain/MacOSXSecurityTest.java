/*
 * Tests MacOSXSecurity's private-key lookup, CRL fetch and revocation check, and chain validation,
 * using the keychain folder from the base class. Certificates are passed in as DER bytes. The CRL
 * is served by a local HTTP server on a port the system picks. The revocation asserts run only
 * after the server has stopped, so their results depend on the CRL that the earlier getCRL call
 * already fetched.
 */
package apple.keychain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.junit.jupiter.api.Test;

class MacOSXSecurityTest extends KeychainFolderTest {
    @Test
    void privateKeyOfUserCertificate() throws Exception {
        KeyPair keys = keys();
        X509Certificate withKey = cert("CN=Keyed", keys, "CN=Root", rootKeys, false);
        X509Certificate without = leafOf("CN=Keyless");
        write("user/keyed.cer", withKey.getEncoded());
        // The key goes in a file with the same base name as its certificate and a .key ending,
        // holding the key's standard encoded form.
        write("user/keyed.key", keys.getPrivate().getEncoded());
        write("user/keyless.cer", without.getEncoded());

        // Looked up by the certificate's encoded bytes, the key comes back byte for byte. The
        // keyless certificate has no .key file, so its lookup gives null.
        assertArrayEquals(keys.getPrivate().getEncoded(), MacOSXSecurity.getPrivateKey(withKey.getEncoded()));
        assertNull(MacOSXSecurity.getPrivateKey(without.getEncoded()));
    }

    @Test
    void fetchedCrlTellsRevokedCertificates() throws Exception {
        X509Certificate revoked = leafOf("CN=Revoked");
        X509Certificate good = leafOf("CN=Good");
        // The CRL is issued under the root's name, signed with the root's keys, and lists only the
        // revoked certificate's serial number.
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(new X500Principal("CN=Root"), new Date());
        builder.addCRLEntry(revoked.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        byte[] crl = builder.build(signer(rootKeys)).getEncoded();

        // Port 0 lets the system choose a free port, which is then read back to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/root.crl", crl);
        serve(server, "/page", "no CRL here".getBytes());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A 200 reply whose body is not a CRL gives false.
            assertFalse(MacOSXSecurity.getCRL(base + "/page"));
            assertTrue(MacOSXSecurity.getCRL(base + "/root.crl"));
        } finally {
            server.stop(0);
        }
        // 1 means the serial is on the fetched CRL, and 0 means it is not.
        assertEquals(1, MacOSXSecurity.verifyCertRevocation(revoked.getEncoded()));
        assertEquals(0, MacOSXSecurity.verifyCertRevocation(good.getEncoded()));
    }

    /**
     * Answers every request on that path with status 200 and the whole body, whose length is sent
     * as the content length, then closes the exchange.
     */
    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    void chainIsValidOnlyUnderRootInCaFolder() throws Exception {
        KeyPair interKeys = keys();
        X509Certificate inter = cert("CN=Inter", interKeys, "CN=Root", rootKeys, true);
        X509Certificate leaf = cert("CN=Leaf", keys(), "CN=Inter", interKeys, false);
        // The chain holds only the leaf and the intermediate, so the root must come from the ca
        // folder.
        byte[][] chain = {leaf.getEncoded(), inter.getEncoded()};
        write("ca/root.cer", root.getEncoded());

        assertEquals(0, MacOSXSecurity.validateCertChain(chain));
        Files.delete(DIR.resolve("ca/root.cer"));
        // The same chain now fails, so this call has to see that the root file is gone.
        assertNotEquals(0, MacOSXSecurity.validateCertChain(chain));
    }
}
