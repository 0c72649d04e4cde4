package apple.keychain;

/**
 * Native methods used to access native Keychain information
 *
 */


public class MacOSXSecurity  { 

    static {
        System.loadLibrary("MacOSXSecurity");
    }
    
    // Returns an array of the root CA certs in the KeyChain.
    public native static byte[][] getCACerts();
    
    // Returns an array of User X509 Certs in the KeyChain.
    public native static byte[][] getUserCerts();

    // Adds a certificate to the MacOSX Keychain 
    public native static int addCertToKeychain(byte [] certblob, int version);

    // Returns the private key for the certificate
    public native static byte [] getPrivateKey(byte [] certblob);

    // Obtains a CRL from the specified url    
    // url is a String representing the url
    public native static boolean getCRL(String url);

    // Verify cert revocation
    public native static int verifyCertRevocation(byte[] cert);

    // Validate a cert chain
    public native static int validateCertChain(byte[][] cert);
}
