// Stand-in for the commercial FTP library's xjava.security.SecretKey (own code), used by its patched AES_CTR.
package xjava.security;

import java.security.Key;

public interface SecretKey extends Key
{
}
