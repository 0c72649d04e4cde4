/*
 * Exercises Keychain against the ca and user subfolders, which the base class empties before each
 * test and which each test refills with DER files. The tests check which files become
 * certificates, the aliases they get, how a chain is built, and what adding a certificate returns.
 * The base class also clears Keychain's cached stores, so each test's first call loads them from
 * the files just written.
 */
package apple.keychain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class KeychainTest extends KeychainFolderTest {
    @Test
    void storesHoldEveryCertificateAndSkipOtherFiles() throws Exception {
        // A self-signed CA that reuses the root's keys under another name, so it counts as a
        // separate certificate.
        X509Certificate other = cert("CN=Other", rootKeys, "CN=Other", rootKeys, true);
        X509Certificate user = leafOf("CN=User");
        write("ca/0.cer", root.getEncoded());
        // An unparsable file is left out of the store, but the expected aliases CACert0 and
        // CACert2 show that it still uses up number 1.
        write("ca/1.cer", "not a certificate".getBytes());
        write("ca/2.cer", other.getEncoded());
        write("user/0.cer", user.getEncoded());

        // A null selector returns every certificate in the store.
        assertEquals(Set.of(root, other), new HashSet<>(Keychain.getCACerts().getCertificates(null)));
        assertEquals(Set.of(user), new HashSet<>(Keychain.getUserCerts().getCertificates(null)));
        // The alias map is filled as a side effect of loading the two stores.
        assertEquals(Set.of("CACert0", "CACert2", "User0"), Keychain.sAliasToCertMap.keySet());
    }

    @Test
    void aliasesCoverBothStores() throws Exception {
        X509Certificate user = leafOf("CN=User");
        // The aliases are CACert0 and User0 even though the file names are not numbers, so the
        // number comes from the file's position, not its name.
        write("ca/root.cer", root.getEncoded());
        write("user/user.cer", user.getEncoded());

        assertEquals(Set.of("CACert0", "User0"), new HashSet<>(Arrays.asList(Keychain.getAliases())));
        assertEquals(root, Keychain.getCert("CACert0"));
        assertEquals(user, Keychain.getCert("User0"));
        assertNull(Keychain.getCert("User1"));
    }

    @Test
    void chainRunsFromLeafToSelfIssuedRoot() throws Exception {
        KeyPair interKeys = keys();
        X509Certificate inter = cert("CN=Inter", interKeys, "CN=Root", rootKeys, true);
        X509Certificate leaf = cert("CN=Leaf", keys(), "CN=Inter", interKeys, false);
        KeyPair impostorKeys = keys();
        // The impostor has the same subject as inter but is self-signed with other keys, and a.cer
        // sorts before b.cer. The expected chain therefore shows that the issuer is not picked by
        // subject name alone.
        X509Certificate impostor = cert("CN=Inter", impostorKeys, "CN=Inter", impostorKeys, true);
        write("ca/a.cer", impostor.getEncoded());
        write("ca/b.cer", inter.getEncoded());
        write("ca/c.cer", root.getEncoded());

        // Leaf goes to inter, and inter goes to root, which issued itself, so the chain stops at
        // three. Root alone gives a chain of one, and a certificate whose issuer is in neither
        // store gives null.
        assertArrayEquals(new X509Certificate[] {leaf, inter, root}, Keychain.getCertChain(leaf));
        assertArrayEquals(new X509Certificate[] {root}, Keychain.getCertChain(root));
        assertNull(Keychain.getCertChain(cert("CN=Orphan", keys(), "CN=Stranger", keys(), false)));
    }

    @Test
    void addedCertificateIsAmongUserCerts() throws Exception {
        X509Certificate user = leafOf("CN=Added");

        // 0 means the certificate was added; adding the same certificate again returns something
        // other than 0.
        assertEquals(0, Keychain.addCert(user));
        assertTrue(Keychain.getUserCerts().getCertificates(null).contains(user));
        assertNotEquals(0, Keychain.addCert(user));
    }
}
