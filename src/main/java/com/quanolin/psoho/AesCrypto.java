/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. The key and IV come
 * from a KeyMaterial built from the shared static Context. encrypt and decrypt both go through
 * cipher with the matching mode. The Base64 methods wrap those calls with Android's DEFAULT Base64
 * codec, so a string from encryptToBase64 can be read back by decryptBase64.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    /**
     * Static, so constructing any instance replaces the Context that every existing instance uses
     * inside cipher.
     */
    private static Context context = null;
    
    public AesCrypto(Context cx)
    {
    		context = cx;
    }
    
    public String decryptBase64(String p) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
    		// Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not
    		// among the declared exceptions.
    		byte[] ciphertextBytes = Base64.decode(p, Base64.DEFAULT);
    		byte[] plaintextBytes = decrypt(ciphertextBytes);
	    	// The decrypted bytes are turned into text with the platform default charset.
	    	return (new String(plaintextBytes));
    }
    
    public byte[] encrypt(byte[] p) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
    		return cipher(p, Cipher.ENCRYPT_MODE);
    }
    
    /**
     * Builds a new KeyMaterial, key spec, IV spec and Cipher on every call, so nothing is cached
     * between calls. cmode must be Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. When encrypting,
     * padding rounds the length up to the next multiple of 16: 20 bytes become 32, and 16 bytes
     * also become 32. A wrong key or IV, or damaged input, usually fails in doFinal with
     * BadPaddingException.
     */
    public byte[] cipher(byte[] p, int cmode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
		KeyMaterial km = new KeyMaterial(AesCrypto.context);
		SecretKeySpec sks1 = new SecretKeySpec(km.getKey(), "AES");
		IvParameterSpec ivParamSpec4Cryptor = new IvParameterSpec(km.getIv());
		javax.crypto.Cipher aesCipherForDecryption = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		aesCipherForDecryption.init(cmode, sks1, ivParamSpec4Cryptor);
		byte[] plaintextBytes = aesCipherForDecryption.doFinal(p);
    	    return plaintextBytes;
    }
    
    public byte[] decrypt(byte[] p) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
    		return cipher(p, Cipher.DECRYPT_MODE);
    }

    public String encryptToBase64(byte[] p) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        	// DEFAULT inserts line breaks into long output, which Base64.decode with DEFAULT
        	// accepts.
        	return Base64.encodeToString(encrypt(p), Base64.DEFAULT);
    }
    
}
