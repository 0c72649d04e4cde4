package apple.keychain;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Accesses the Keychain and obtains Keychain Items 
 *
 */
public final class Keychain  { 

    /** java representation of Keychain CA certs  */
    static CertStore sCAcerts = null;

    /** java representation of Keychain User certs */
    static CertStore sUserCerts = null;

    /** a hashmap of X509 Certs accessed by alias name */
    static HashMap sAliasToCertMap = null;
    
    // Strings used to identify alias type
    // for example aliases for CACerts are of the form: CACert0, CACert1, ....
    // aliases for User certs are of the from: User0, User1, ....
    static final String CA_ALIAS_BASE = "CACert";
    /**
     * Aliases take the index in the native array, not the position among parsed certs, so an entry
     * that fails to parse leaves a gap: CACert0, CACert2 when entry 1 is skipped.
     */
    static final String USER_BASE = "User";


    /** returns the root CA certs in KeyChain as a java CertStore object */
    public static final CertStore getCACerts() {
        if (KeychainGlobals.TraceStartup) {
            System.out.println("getCACerts: entered\n");
        }

        // The store is cached after the first successful build; if building failed it stays null
        // and the next call tries again.
        if (sCAcerts != null) 
            return sCAcerts;
                
        try {
            // obtain DER encoded CA certs in the users Keychain
            byte[][] derEncodedCerts = MacOSXSecurity.getCACerts();
            if (KeychainGlobals.TraceCertificates) {
                System.out.println("getCACerts: " + derEncodedCerts.length + " CA certs found");
            }

            // instantiate a hash map to hold certs by alias name
            if (sAliasToCertMap == null) {
                // The alias map is shared with getUserCerts and created by whichever loader runs
                // first; its initial size reflects only that first call.
                sAliasToCertMap = new HashMap(derEncodedCerts.length);
            }
            
            // make a new arraylist to hold certificates
            ArrayList CAList = new ArrayList(derEncodedCerts.length);
                
            // make a new X.509 certificate factory in order to generate certificates from DER encoded data
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // A CertificateException skips just that entry. Any other exception, such as a
            // non-X.509 result failing the cast, ends the whole load in the outer catch and leaves
            // sCAcerts null, though aliases already added stay in the map.
            for (int i=0; i < derEncodedCerts.length; i++) {
                try {

                    // make a certificate from the encoded data
                    InputStream input = new ByteArrayInputStream(derEncodedCerts[i]);
                    X509Certificate cert = (X509Certificate)cf.generateCertificate(input);
                    input.close();
                    
                    // add it to the certlist arraylist and hash it by alias name
                    CAList.add(cert);
                    sAliasToCertMap.put(CA_ALIAS_BASE+i,cert);
                } catch(CertificateException e) {
                    if (KeychainGlobals.TraceCertificates) {
                        e.printStackTrace();
                    }
                }
            }                        

            // create a CollectionCertStoreParameters with the array list of certificates
            CollectionCertStoreParameters CAccsp = 
                new CollectionCertStoreParameters(CAList);

            // create a new CertStore 
            sCAcerts = CertStore.getInstance("Collection", CAccsp);

        } catch (Exception e) {
            // On failure the caller receives null.
            e.printStackTrace();
        }

        if (KeychainGlobals.TraceCertificates) {
            System.out.println("getCACerts: normal exit");
        }
        return sCAcerts;
    }


    /**
     * Same as getCACerts, for user certificates, with "User" aliases in the shared map; returns
     * null if the load fails.
     */
    public static final CertStore getUserCerts() {
        if (KeychainGlobals.TraceStartup) {
            System.out.println("getUserCerts: entered\n");
        }
        
        if (sUserCerts != null) 
            return sUserCerts;
        
        try {
            // obtain DER encoded User certs in the users Keychain
            byte[][] derEncodedCerts = MacOSXSecurity.getUserCerts();
            if (KeychainGlobals.TraceCertificates) {
                System.out.println("getUserCerts: " + derEncodedCerts.length + " CA certs found");
            }

            // initialize a hash map to hold certs by alias name
            if (sAliasToCertMap == null) {
                sAliasToCertMap = new HashMap(derEncodedCerts.length);
            }

            // initialize an arraylist to hold certs
            ArrayList certList = new ArrayList(derEncodedCerts.length);
            
            // make a new X.509 certificate factory in order to generate certificates from DER encoded data
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            
            for (int i=0; i < derEncodedCerts.length; i++) {
                try {
                                        
                    // make a certificate from the encoded data
                    InputStream input = new ByteArrayInputStream(derEncodedCerts[i]);
                    X509Certificate cert = (X509Certificate)cf.generateCertificate(input);
                    input.close();
                    
                    // add it to the certlist arraylist and hash it by alias name
                    certList.add(cert);
                    sAliasToCertMap.put(USER_BASE+i,cert);
                    
                } catch(CertificateException e) {
                    if (KeychainGlobals.TraceCertificates) {
                        e.printStackTrace();
                    }
                }
            }

            // create a CollectionCertStoreParameters with the array list of certificates
            CollectionCertStoreParameters userCcsp = 
                new CollectionCertStoreParameters(certList);
            
            // create a new CertStore
            sUserCerts = CertStore.getInstance("Collection", userCcsp);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (KeychainGlobals.TraceCertificates) {
            System.out.println("getUserCerts: normal exit");
        }
        return sUserCerts;
    }


    /**
     * Both loaders run first so the aliases cover CA and user certificates; their order is
     * whatever the HashMap yields.
     */
    public static String[] getAliases() {
        // obtain the user's CA and User cert stores
        Keychain.getUserCerts();
        Keychain.getCACerts();

        if (sAliasToCertMap == null)
            return new String[0];
        // make a set of the aliases in the hash map
        Set aliasSet = sAliasToCertMap.keySet();
        // obtain an array of the aliases
        Object[] aliasArray = aliasSet.toArray();
        // put the aliase array into a string array 
        String[] returnValue = new String[aliasArray.length];
        // The copy into a String[] works because every key was built as a String.
        System.arraycopy(aliasArray, 0, returnValue, 0, aliasArray.length);
        return returnValue;
    }


    /**
     * Returns null for an alias that getCACerts or getUserCerts has not put into the map.
     */
    public static X509Certificate getCert(String alias) {
        if (sAliasToCertMap == null)
            return null;
        // get the cert pointed to by the alias
        return (X509Certificate)sAliasToCertMap.get(alias);
    }

    
    /**
     * Checks against the current time. Failures other than expired or not yet valid also give
     * false, reported only when TraceIgnoredExceptions is set.
     */
    static final boolean isCertWithinValidityPeriod(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            if (KeychainGlobals.TraceCertificates) {
                System.out.println("isCertWithinValidityPeriod: NO - cert is expired");
            }
            return false;
        } catch (CertificateNotYetValidException e) {
            if (KeychainGlobals.TraceCertificates) {
                System.out.println("isCertWithinValidityPeriod: NO - cert is notYetValid");
            }
            return false;
        } catch (Exception e) {
            Debug.ignoredException(e);
        }
        return false;
    }


    /**
     * True only when the signature on cert checks out against the public key of issuercert; any
     * failure, including an unsupported key or algorithm, gives false.
     */
    static final boolean verifySignature(X509Certificate issuercert, X509Certificate cert) { 
        // get the public key from the issuer cert
        PublicKey key = issuercert.getPublicKey();

        // verify the signature on this cert
        try {
            cert.verify(key);
        } catch (SignatureException e) {
            if (KeychainGlobals.TraceCertificates) {
                System.out.println("verifySignature: NO - cert has been corrupted");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (KeychainGlobals.TraceCertificates) {
            System.out.println("verifySignature: Yes - cert signature verified");
        }

        return true;
    }


    /**
     * Builds the chain from cert upward through the CA store, leaf first, until a certificate
     * whose issuer equals its subject. Returns null when no CA cert verifies a link; an exception
     * instead returns the links found so far.
     */
    public static final X509Certificate[] getCertChain(X509Certificate cert) {
        Debug.println(KeychainGlobals.TraceStartup, "getCertChain: entered");

        // obtain the subject on this cert and the issuer
        Principal subject;
        Principal issuer;

        X509Certificate[] issuerArray = null;

        // Create a list to hold the certificates in the cert chain
        List CertChainList = new ArrayList();

        try {

          getCACerts();

          subject = cert.getSubjectDN();
          issuer = cert.getIssuerDN();

          Debug.println(KeychainGlobals.TraceCertificates,
                        "  add to cert chain: " + subject + "\n");
          // add the certificate to the certchain
          CertChainList.add(cert);
    
          boolean match = false;

          // now build up a certificate chain by adding on the CA certificates
          while (!issuer.equals(subject)) {              
            match = false;

            X509CertSelector xcs = new X509CertSelector();
            // Only CA certs valid right now are candidates.
            xcs.setCertificateValid(new Date());
            Collection certcollection = sCAcerts.getCertificates(xcs);
            Iterator iter = certcollection.iterator();
            while (iter.hasNext()) {
                    X509Certificate cacert = (X509Certificate)iter.next();
                    // Keep only candidates whose subject is the issuer being sought.
                    if (!cacert.getSubjectDN().equals(issuer)) {
                        iter.remove();
                    }
            }

            Debug.println(KeychainGlobals.TraceCertificates,
                          certcollection.size() + " certs found");

            // convert the collection into an array
            issuerArray = new X509Certificate[certcollection.size()];
            issuerArray = (X509Certificate[])(certcollection.toArray(issuerArray));

            // validate the signature on each of the nested certs
            for (int i=0; i<issuerArray.length; i++) {
                // The first candidate whose key verifies the current cert becomes the next link,
                // and the walk continues from its issuer.
                if (verifySignature(issuerArray[i], cert)) {
                    match=true;
                    cert = issuerArray[i];
                    subject = cert.getSubjectDN();
                    issuer = cert.getIssuerDN();
                    Debug.println(KeychainGlobals.TraceCertificates,
                                  "  add to cert chain: " + subject + "\n");

                    // add the next certificate to the certchain
                    CertChainList.add(cert);
                    break;
                }
            }
             
            // if we can't match this cert to the next
            // then the certificate chain is broken
            if (!match) {
                Debug.println(KeychainGlobals.TraceCertificates,
                              "\nERROR - certchain is broken\n");
                // return null since the certchain is broken
                return null;
            }
          }
        } catch (Exception e) {
            // The chain built so far is still returned, for example just cert itself when sCAcerts
            // is null.
            e.printStackTrace();
        }
        
        
        // The leaf is at index 0 and the self-issued certificate is last; a self-issued input
        // gives a one-element chain.
        X509Certificate[] CertChain = new X509Certificate[CertChainList.size()];
        CertChainList.toArray(CertChain);

        if (KeychainGlobals.TraceCertificates) {
            System.out.println(CertChain.length + " certs in cert chain");
        }

        if (KeychainGlobals.TraceCertificates){
                for (int i=0; i < CertChain.length; i++) {
                    Debug.println("getCertChain: " +
                            CertChain[i].getSubjectDN() +
                            "\n");
            }

        }

        // return the certchain
        return CertChain;
    }

    // add a new cert to the Keychain
    public static final int addCert(Certificate cert) {
        // Returns the native result, or 0 if encoding or the native call throws.
        byte[] certblob = null;
        int returnValue = 0;
        
        Debug.println(KeychainGlobals.TraceStartup, "addCert: Entered");
        
        try {            
            // get encoded cert
            certblob = cert.getEncoded();	

            // get the version number
            int version = -1;
            // Certificates that are not X.509 are passed with version -1.
            if (cert instanceof X509Certificate) {
                X509Certificate x509cert = (X509Certificate) cert;
                version = x509cert.getVersion();
            }

            // add the certificate to the keychain
            returnValue = MacOSXSecurity.addCertToKeychain(certblob, version);		
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return returnValue;
    }

}
