/*
 * Holds a fixed catalogue of SSH algorithms, each an instance carrying a code string and one of
 * five integer type constants. Each public constant is built by its own initializer and then
 * registered by the static block after it into a Hashtable keyed by code, so static initialization
 * runs top to bottom and the table must be created before the first registration. The static
 * lookups all read that one table: every algorithm, those of one type, or a single one by code.
 */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.transport.kex.DhGroup1Sha1;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroupExchangeSha1;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * SSH algorithms, identified by their code and grouped by type.
 * 
 */
public class SSHFTPAlgorithm 
{
    /**
     * The five type values are contiguous from 0 to 4; getAlgorithms(int) checks its range with
     * CIPHER as the lowest and MAC as the highest, and toString switches on them, so a new type
     * needs updating in both places.
     */
    public final static int CIPHER = 0;
    public final static int COMPRESSION = 1;
    public final static int KEY_EXCHANGE = 2;
    public final static int KEY_PAIR = 3;
    public final static int MAC = 4;
    
    // must be declared before the algorithms that register themselves in it
    private static Hashtable algorithmsByCode = new Hashtable();
    
    // Encryption algorithms 
    
    /**
     * 3DES-CBC encryption algorithm 
     */
    public final static SSHFTPAlgorithm CIPHER_3DES_CBC = 
        new SSHFTPAlgorithm("3des-cbc", SSHFTPAlgorithm.CIPHER);
    static {
        // Registration is keyed by the code string, so a later constant with the same code would
        // replace this entry in the table and this one could no longer be found by getAlgorithm or
        // listed.
        algorithmsByCode.put(CIPHER_3DES_CBC.getCode(), CIPHER_3DES_CBC);
    }
    
    /**
     * Blowfish-CBC encryption algorithm.
     */
    public final static SSHFTPAlgorithm CIPHER_BLOWFISH_CBC = 
        new SSHFTPAlgorithm("blowfish-cbc", SSHFTPAlgorithm.CIPHER);
    static { 
        algorithmsByCode.put(CIPHER_BLOWFISH_CBC.getCode(), CIPHER_BLOWFISH_CBC);
    }
    
    /**
     * AES128-CBC encryption algorithm.
     */
    public final static SSHFTPAlgorithm CIPHER_AES128_CBC = 
        new SSHFTPAlgorithm("aes128-cbc", SSHFTPAlgorithm.CIPHER);
    static { 
        algorithmsByCode.put(CIPHER_AES128_CBC.getCode(), CIPHER_AES128_CBC);
    }
    
    /**
     * AES192-CBC encryption algorithm.
     */
    public final static SSHFTPAlgorithm CIPHER_AES192_CBC = 
        new SSHFTPAlgorithm("aes192-cbc", SSHFTPAlgorithm.CIPHER);
    static { 
        algorithmsByCode.put(CIPHER_AES192_CBC.getCode(), CIPHER_AES192_CBC);
    }
    
    /**
     * AES256-CBC encryption algorithm.
     */
    public final static SSHFTPAlgorithm CIPHER_AES256_CBC = 
        new SSHFTPAlgorithm("aes256-cbc", SSHFTPAlgorithm.CIPHER);
    static { 
        algorithmsByCode.put(CIPHER_AES256_CBC.getCode(), CIPHER_AES256_CBC);
    }
    
    /**
     * AES128-CTR encryption algorithm.
     */
    public final static SSHFTPAlgorithm CIPHER_AES128_CTR = 
        new SSHFTPAlgorithm("aes128-ctr", SSHFTPAlgorithm.CIPHER);
    static { 
        algorithmsByCode.put(CIPHER_AES128_CTR.getCode(), CIPHER_AES128_CTR);
    }
    
    /**
     * AES192-CTR encryption algorithm.
     */
    public final static SSHFTPAlgorithm CIPHER_AES192_CTR = 
        new SSHFTPAlgorithm("aes192-ctr", SSHFTPAlgorithm.CIPHER);
    static { 
        algorithmsByCode.put(CIPHER_AES192_CTR.getCode(), CIPHER_AES192_CTR);
    }
    
    /**
     * AES256-CTR encryption algorithm.
     */
    public final static SSHFTPAlgorithm CIPHER_AES256_CTR = 
        new SSHFTPAlgorithm("aes256-ctr", SSHFTPAlgorithm.CIPHER);
    static { 
        algorithmsByCode.put(CIPHER_AES256_CTR.getCode(), CIPHER_AES256_CTR);
    }
    
    /**
     * ARCFOUR encryption algorithm.
     */
    public final static SSHFTPAlgorithm CIPHER_ARCFOUR = 
        new SSHFTPAlgorithm("arcfour", SSHFTPAlgorithm.CIPHER);
    static { 
        algorithmsByCode.put(CIPHER_ARCFOUR.getCode(), CIPHER_ARCFOUR);
    }
    
    // Compression algorithms
    
    /**
     * Indicate no compression.
     */
    public final static SSHFTPAlgorithm COMPRESSION_NONE = 
        new SSHFTPAlgorithm("none", SSHFTPAlgorithm.COMPRESSION);
    static {
        algorithmsByCode.put(COMPRESSION_NONE.getCode(), COMPRESSION_NONE);
    }
    
    /**
     * Indicate zlib compression.
     */
    public final static SSHFTPAlgorithm COMPRESSION_ZLIB = 
        new SSHFTPAlgorithm("zlib", SSHFTPAlgorithm.COMPRESSION);
    static {
        algorithmsByCode.put(COMPRESSION_ZLIB.getCode(), COMPRESSION_ZLIB);
    }
    
    /**
     * Indicate delayed zlib compression.
     */
    public final static SSHFTPAlgorithm COMPRESSION_ZLIB_DELAYED = 
        new SSHFTPAlgorithm("zlib@openssh.com", SSHFTPAlgorithm.COMPRESSION);
    static {
        algorithmsByCode.put(COMPRESSION_ZLIB_DELAYED.getCode(), COMPRESSION_ZLIB_DELAYED);
    }
    
    // Key exchange methods
    
    /**
     * Diffie Hellman key exchange algorithm.
     * 
     * @see DhGroup1Sha1
     */
    public final static SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1 = 
        new SSHFTPAlgorithm(DhGroup1Sha1.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);
    static {
        // The code comes from the key-exchange class's own name constant, so the lookup code
        // matches the name that class uses.
        algorithmsByCode.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1.getCode(), 
                             KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1); 
    }
    
    /**
     * Diffie Hellman group exchange key exchange algorithm.
     * 
     * @see DhGroupExchangeSha1
     */
    public final static SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1 = 
        new SSHFTPAlgorithm(DhGroupExchangeSha1.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);
    static {
        algorithmsByCode.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1.getCode(), 
                             KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1); 
    }
    
    // Key-pair algorithms
    
    /**
     * RSA key pair algorithm
     */
    public final static SSHFTPAlgorithm KEY_RSA = 
        new SSHFTPAlgorithm("ssh-rsa", SSHFTPAlgorithm.KEY_PAIR);
    static {
        algorithmsByCode.put(KEY_RSA.getCode(), KEY_RSA); 
    }
   
    /**
     * DSA key pair algorithm
     */
    public final static SSHFTPAlgorithm KEY_DSA = 
        new SSHFTPAlgorithm("ssh-dss", SSHFTPAlgorithm.KEY_PAIR);
    static {
        algorithmsByCode.put(KEY_DSA.getCode(), KEY_DSA); 
    }
    
    // MAC algorithms
    
    /**
     * MD5 Message Authentication Code algorithm and truncate to 96 bits.
     */
    public final static SSHFTPAlgorithm MAC_MD5_96 = 
        new SSHFTPAlgorithm("hmac-md5-96", SSHFTPAlgorithm.MAC);
    static {
        algorithmsByCode.put(MAC_MD5_96.getCode(), MAC_MD5_96); 
    }
    
    /**
     * MD5 Message Authentication Code algorithm.
     */
    public final static SSHFTPAlgorithm MAC_MD5 = 
        new SSHFTPAlgorithm("hmac-md5", SSHFTPAlgorithm.MAC);
    static {
        algorithmsByCode.put(MAC_MD5.getCode(), MAC_MD5); 
    }
    
    /**
     * SHA-1 counterpart of MAC_MD5_96, registered in the same way.
     */
    public final static SSHFTPAlgorithm MAC_SHA1_96 = 
        new SSHFTPAlgorithm("hmac-sha1-96", SSHFTPAlgorithm.MAC);
    static {
        algorithmsByCode.put(MAC_SHA1_96.getCode(), MAC_SHA1_96); 
    }
    
    public final static SSHFTPAlgorithm MAC_SHA1 = 
        new SSHFTPAlgorithm("hmac-sha1", SSHFTPAlgorithm.MAC);
    static {
        algorithmsByCode.put(MAC_SHA1.getCode(), MAC_SHA1); 
    }
    
    /**
     * Returns a new array sized to the table at call time; its order follows Hashtable iteration,
     * not the order the constants are declared in.
     */
    public static SSHFTPAlgorithm[] getAlgorithms() {
       SSHFTPAlgorithm[] array = new SSHFTPAlgorithm[algorithmsByCode.size()];
       algorithmsByCode.values().toArray(array);
       return array;
    }
    
    public static SSHFTPAlgorithm[] getAlgorithms(int type) throws SSHFTPException {
       // Only values 0 to 4 pass; for example 5 or -1 throws SSHFTPException rather than returning
       // an empty array.
       if (type < CIPHER || type > MAC) {
          throw new SSHFTPException("No such algorithm type " + type);
       }
       List list = new ArrayList();
       for (Iterator i = algorithmsByCode.values().iterator(); i.hasNext();) {
          SSHFTPAlgorithm alg = (SSHFTPAlgorithm)i.next();
          if (alg.getType() == type) {
             list.add(alg);
          }
       }
       SSHFTPAlgorithm[] array = new SSHFTPAlgorithm[list.size()];
       list.toArray(array);
       return array;
    }
    
    /**
     * Returns null for a code that was never registered; a null code makes Hashtable.get throw
     * NullPointerException.
     */
    public static SSHFTPAlgorithm getAlgorithm(String code) {
       return (SSHFTPAlgorithm)algorithmsByCode.get(code);
    }
    
    /**
     * Set only by the constructor and never changed afterwards, so the table key for an instance
     * stays equal to its code.
     */
    private String code;
    private int type;
       
    /**
     * Private, so the only instances are the static constants above; callers can compare
     * algorithms by identity as well as by code.
     */
    private SSHFTPAlgorithm(String code, int type) {
        this.code = code;
        this.type = type;
    }
    
    /**
     * Implementation-specific name of this algorithm
     * 
     * @return the algorithm code
     */
    public String getCode() {
       return code;
    }
    
    /**
     * The type of algorithm (e.g. cipher, MAC etc).
     * 
     * @return one of the type values
     */
    public int getType() {
       return type;
    }
    
    /**
     * Returns textual description of algorithm 
     * 
     * @return friendly name of algorithm
     */
    public String toString() {
       // Builds "<type description> <code>"; for example CIPHER_AES128_CTR gives "Cipher algorithm
       // aes128-ctr" and KEY_DSA gives "Key-pair algorithm ssh-dss".
       String desc = null;
       switch (type) {
          case CIPHER:
             desc = "Cipher algorithm";
             break;
          case COMPRESSION:
             desc = "Compression algorithm";
             break;
          case KEY_EXCHANGE:
             desc = "Key-exchange algorithm";
             break;
          case KEY_PAIR:
             desc = "Key-pair algorithm";
             break;
          case MAC:
             desc = "MAC algorithm";
             break;
          // Every constant built above passes one of the five type values, so this branch is
          // reached only if an instance were created with some other type.
          default:
             // this should never happen
             throw new InternalError(
                "Internal inconsistency - SSHFTPAlgorithm.toString()");
       }
       return desc + " " + code;
    }
}
