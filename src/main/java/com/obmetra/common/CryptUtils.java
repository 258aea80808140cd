/*
 * Checks whether the running Java allows a 256-bit AES key by initialising an AES cipher with one,
 * and reports the first failure as a message string; main prints the result.
 */
package com.obmetra.common;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils {
	
	/** Tests whether high encryption (256 bit AES) is enabled in Java, but cannot fix it.
	 * @return null for no problems, one problem otherwise
	 */
    public static String testForHighEncryption() {
		String output = null;
    	
		try {
			// A 32-byte key is 256 bits; a policy limited to smaller AES keys rejects it at init
			// with InvalidKeyException.
			byte[] byteCipher = new byte[32];
			SecretKeySpec skeySpec = new SecretKeySpec(byteCipher, "AES");
		
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    	
		} catch (NoSuchAlgorithmException e) {
			output = "AES cipher suite is not available, cannot test for high encryption."; 		
		} catch (InvalidKeyException e) {
			output = "High encryption is NOT enabled in Java, please download and install the high encryption policy from Sun."; 		
		} catch (NoSuchPaddingException e) {
			output = "AES NoPadding is not supported, putting high encryption in question"; 		
		}
		
		// Null means the cipher initialised; any exception outside the three caught ones reaches
		// the caller.
		return output;
    }
    
    public static void main(String[] args) {
    	System.out.println("testCipherRequirements = " + testForHighEncryption());
    }
}
