package edu.stanford.peer.ustorit;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Hashes passwords and encrypts the login cookie. The cookie is sealed with AES-GCM, so a
 * cookie that was changed or made elsewhere does not decrypt; the key is made anew each time
 * the server starts, so a restart ends every password session.
 */
public class CryptoFactory {

    private static SecretKey cookieKey;
    private static SecureRandom random = new SecureRandom();

    static {
        try {
            cookieKey = KeyGenerator.getInstance("AES").generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // the MD5 hash of the text, in hex
    public static String getMD(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the text encrypted with the server's key after a fresh 12-byte nonce, in hex so it fits in a cookie
    public static String encrypt(String text) {
        try {
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, cookieKey, new GCMParameterSpec(128, nonce));
            return toHex(nonce) + toHex(cipher.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the text that encrypt made, or null for anything it cannot decrypt
    public static String decrypt(String hex) {
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, cookieKey, new GCMParameterSpec(128, bytes, 0, 12));
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
            sb.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
        return sb.toString();
    }
}
