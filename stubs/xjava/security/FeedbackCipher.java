// Stand-in for the commercial FTP library's xjava.security.FeedbackCipher (own code), used by its patched AES_CTR.
package xjava.security;

/**
 * A cipher mode that starts from an initialisation vector.
 */
public interface FeedbackCipher
{
	void setInitializationVector(byte[] iv);
}
