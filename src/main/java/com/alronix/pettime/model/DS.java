/*
 * Encrypts and decrypts strings with DES in CBC mode and PKCS5 padding, passing ciphertext around
 * as Base64 text, and computes MD5 and SHA-1 hex digests. Each cipher call builds a fresh key and
 * Cipher; only the DESIV array is shared. The cipher paths log any exception and return an empty
 * string instead of throwing.
 */
package com.alronix.pettime.model;

import com.alronix.pettime.utils.Base64;
import com.alronix.pettime.utils.log.LogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DS {

    /**
     * IV for every CBC call here; decrypting with a different IV corrupts the first 8-byte block
     * of plaintext.
     */
    private final static byte[] DESIV = {0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB,
            (byte) 0xCD, (byte) 0xEF};

    /**
     * Same result as getEncryptStr; the model toString methods use it to print values in encrypted
     * form.
     */
    public static String getEncryptStrForDebug(String originStr) {
        return getEncryptStr_(originStr);
    }

    public static String getEncryptStr(String originStr) {
        return getEncryptStr_(originStr);
    }

    /**
     * Returns Base64 of the DES-CBC ciphertext, or "" if any step throws, a null originStr
     * included. Example: the 5-byte "hello" pads to one 8-byte block, which encodes to 12 Base64
     * characters.
     */
    private static String getEncryptStr_(String originStr) {

        String str = "";
        try {
            AlgorithmParameterSpec aps = new IvParameterSpec(DESIV);
            // DESKeySpec keeps only the first 8 key bytes and throws if fewer are given.
            DESKeySpec dks = new DESKeySpec(Base64.decode("ZjHmKsBcVeSqSRY4"));
            SecretKeyFactory skf = SecretKeyFactory
                    .getInstance("DES");
            SecretKey key = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, aps);

            byte[] valueBytes = originStr.getBytes("UTF-8");
            byte[] encryptedValue = cipher.doFinal(valueBytes);
            // The DEFAULT flag wraps long output and appends a trailing newline, which is part of
            // the returned text.
            str = new String(android.util.Base64.encode(encryptedValue, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }
        return str;
    }

    public static String getDecryptStr(String encryptStr) {
        return getDecryptStr_(encryptStr);
    }

    /**
     * Reverses getEncryptStr_: Base64-decode, DES-CBC decrypt with the same key and DESIV, strip
     * padding, read as UTF-8. Malformed Base64, a ciphertext length that is not a multiple of 8,
     * bad padding or a null input all return "".
     */
    private static String getDecryptStr_(String encryptStr) {

        String str = "";
        try {
            AlgorithmParameterSpec aps = new IvParameterSpec(DESIV);
            DESKeySpec dks = new DESKeySpec(Base64.decode("ZjHmKsBcVeSqSRY4"));
            SecretKeyFactory skf = SecretKeyFactory
                    .getInstance("DES");
            SecretKey key = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, aps);

            byte[] encryptedValue = android.util.Base64.decode(encryptStr.getBytes(), android.util.Base64.DEFAULT);
            byte[] decryptedValue = cipher.doFinal(encryptedValue);

            return new String(decryptedValue, "UTF8");
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }
        return str;
    }

    /**
     * Same steps, key and DESIV as getDecryptStr_, with the same "" on failure.
     */
    public static String getOldDecryptStr_V25(String encryptStr) {

        String str = "";
        try {
            AlgorithmParameterSpec aps = new IvParameterSpec(DESIV);
            DESKeySpec dks = new DESKeySpec(Base64.decode("ZjHmKsBcVeSqSRY4"));
            SecretKeyFactory skf = SecretKeyFactory
                    .getInstance("DES");
            SecretKey key = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, aps);

            byte[] encryptedValue = android.util.Base64.decode(encryptStr.getBytes(), android.util.Base64.DEFAULT);
            byte[] decryptedValue = cipher.doFinal(encryptedValue);
            return new String(decryptedValue, "UTF8");
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }
        return str;
    }

    /**
     * Like getDecryptStr_, but the key comes from the UTF-8 bytes of a literal, so it only
     * recovers text encrypted under that key.
     */
    public static String getOldDecryptStr_V23(String encryptStr) {

        String str = "";
        try {
            AlgorithmParameterSpec aps = new IvParameterSpec(DESIV);
            DESKeySpec dks = new DESKeySpec("REPLACE_WITH_DES_KEY".getBytes("UTF-8"));
            SecretKeyFactory skf = SecretKeyFactory
                    .getInstance("DES");
            SecretKey key = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, aps);

            byte[] encryptedValue = android.util.Base64.decode(encryptStr.getBytes(), android.util.Base64.DEFAULT);
            byte[] decryptedValue = cipher.doFinal(encryptedValue);
            return new String(decryptedValue, "UTF8");
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }
        return str;
    }


    /**
     * MD5加密算法
     *
     * @param password
     */
    public static String MD5(String password) {
        // Returns the MD5 digest of the default-charset bytes as 32 uppercase hex characters, or
        // "" if anything throws, a null password included.
        try {
            // 得到一个信息摘要器
            MessageDigest digest = java.security.MessageDigest.getInstance("md5");
            byte[] result = digest.digest(password.getBytes());
            StringBuffer buffer = new StringBuffer();
            // 把每一个byte 做一个与运算 0xff
            for (byte b : result) {
                // 与运算
                int number = b & 0xff;
                String str = Integer.toHexString(number);
                // toHexString drops leading zeros, so byte 0x0A gives "a" and needs the "0" to
                // become "0A".
                if (str.length() == 1) {
                    buffer.append("0");
                }
                buffer.append(str);
            }

            // 标准的md5加密后的结果
            return buffer.toString().toUpperCase();
        } catch (Exception ex) {
            LogUtils.e("### Exception: " + ex.getMessage(), ex);
            return "";

        }
    }

    /**
     * 利用java原生的类实现SHA-1加密
     *
     * @param str 待加密的报文
     * @return
     */
    public static String SHA1(String str) {
        MessageDigest messageDigest;
        // This runs outside the try, so a null str throws NullPointerException to the caller
        // rather than returning.
        byte[] bytes = str.getBytes();
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(bytes);
            // 40 lowercase hex characters, unlike the uppercase output of MD5.
            return bytesToHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        // Only reached when SHA-1 is unavailable.
        return null;
    }

    /**
     * 将byte转为16进制
     *
     * @param bytes
     * @return
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        //把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            // A signed byte such as -1 becomes 255 here, giving "ff"; values under 16 then get a
            // "0" prefix, so 5 gives "05".
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

}
