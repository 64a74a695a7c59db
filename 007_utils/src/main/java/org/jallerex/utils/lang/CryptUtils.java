/*
 * Returns the MD5 digest of a string's bytes, taken from StringUtils.getBytes, as 32 uppercase hex
 * digits; a missing algorithm becomes a RuntimeException.
 */
package org.jallerex.utils.lang;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtils
{
    public static String md5(String raw)
    {
        try
        {
            MessageDigest alg = MessageDigest.getInstance("MD5");
            alg.update(StringUtils.getBytes(raw));
            return HexEncoder.encode(alg.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw Exceptions.wrap(e);
        }
    }
}
