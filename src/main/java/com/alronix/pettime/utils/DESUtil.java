/*
 * Encrypts and decrypts strings with DES in CBC mode under a fixed IV and a key taken from a
 * string, carrying the ciphertext as Base64 text, and hashes strings to uppercase hex MD5. The
 * one-argument encrypt and decrypt methods pass the default key constant to the two-argument ones.
 * Any cipher failure is logged and returns an empty string.
 */
package com.alronix.pettime.utils;

import android.util.Base64;

import com.alronix.pettime.utils.log.LogUtils;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DESUtil {

	private static final String MY_KEY_STRING = "f1e2d3c4b5a6";
	private static final String MY_OLD_KEY_STRING = "abcdefghijk";

	/**
	 * Every encrypt and decrypt path must use these same eight bytes, or the first decrypted block
	 * comes out wrong.
	 */
	private final static byte[] DESIV = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD,
			(byte) 0xEF };


	public static String getEncryptStr(String scret) {
		return  getEncryptStr(scret, MY_KEY_STRING);
	}

	public static String getEncryptStr(String scret, String key) {
		String encryptStr = "";
		try{
			AlgorithmParameterSpec iv = new IvParameterSpec(DESIV);
			// DESKeySpec reads only the first 8 UTF-8 bytes, so keys that agree there act alike; a
			// key shorter than 8 bytes throws and the method returns an empty string.
			DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key1 = keyFactory.generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key1, iv);

			byte[] encryptedData = cipher.doFinal(scret.getBytes("UTF-8") );
			// Base64.DEFAULT wraps lines and ends the text with a newline; decoding with the same
			// flag skips that whitespace.
			encryptStr = new String(Base64.encode( encryptedData , Base64.DEFAULT ));
		}catch(Exception e){
			LogUtils.e(e.getMessage(), e);
		}
		return encryptStr;
	}

	public static String getDecryptStr(String encryptStr)
	{
		return getDecryptStr(encryptStr, MY_KEY_STRING);
	}

	public static String getDecryptStr(String encryptStr , String key){
		String decryptStr = "";
		try{
			AlgorithmParameterSpec iv = new IvParameterSpec(DESIV);
			DESKeySpec keySpec = new DESKeySpec( key.getBytes( "UTF-8" ));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "DES" );
			SecretKey key1 = keyFactory.generateSecret(keySpec);
			Cipher dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			dcipher.init(Cipher.DECRYPT_MODE, key1, iv);

			byte[] encryptedData = Base64.decode(encryptStr.getBytes(), Base64.DEFAULT);
			// A wrong key usually fails the padding check here, which yields an empty string.
			byte[] plainText = dcipher.doFinal(encryptedData);
			decryptStr = new String(plainText,"UTF8");
		} catch(Exception e){
			LogUtils.e(e.getMessage(), e);
		}
		return decryptStr;
	}

	public static String getOldDecryptStr(String encryptStr)
	{
		String decryptStr = "";
		try{
			AlgorithmParameterSpec iv = new IvParameterSpec(DESIV);
			// Same steps as getDecryptStr(encryptStr, key), with the second key constant fixed in
			// place.
			DESKeySpec keySpec = new DESKeySpec( MY_OLD_KEY_STRING.getBytes( "UTF-8" ));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "DES" );
			SecretKey key1 = keyFactory.generateSecret(keySpec);
			Cipher dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			dcipher.init(Cipher.DECRYPT_MODE, key1, iv);

			byte[] encryptedData = Base64.decode(encryptStr.getBytes(), Base64.DEFAULT);
			byte[] plainText = dcipher.doFinal(encryptedData);
			decryptStr = new String(plainText,"UTF8");
		} catch(Exception e){
			LogUtils.e(e.getMessage(), e);
		}
		return decryptStr;
	}

       public final static String MD5( String s ){
           final String MD5 = "MD5";
           char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                   '9', 'a', 'b', 'c', 'd', 'e', 'f' };
           try{
               byte[] strTemp = s.getBytes();
               MessageDigest mdTemp = MessageDigest.getInstance(MD5);
               mdTemp.update(strTemp);
               byte[] md = mdTemp.digest();
               int j = md.length;
               char str[] = new char[j * 2];
               int k = 0;
               // 16 is the MD5 digest length; >>> on the sign-extended byte then & 0xf keeps the
               // high nibble, so byte 0xAB gives digits a then b.
               for( int i = 0; i < 16; i++ ){
                   byte bTemp = md[i];
                   str[k++] = hexDigits[bTemp >>> 4 & 0xf];
                   str[k++] = hexDigits[bTemp & 0xf];
               }
               return new String(str).toUpperCase();
           }
           catch( Exception e )
           {
               // Any exception, including a null input, returns null.
               return null;
           }
       }


}
