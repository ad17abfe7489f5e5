/*
 * Decrypts hex-encoded ciphertext with AES in CBC mode without padding, using a key and IV built
 * once in the constructor from the two string fields. decrypt rejects null or empty input, turns
 * the hex text into bytes with hexToBytes, re-initialises the shared cipher on every call and
 * wraps any failure in an Exception prefixed "[decrypt]". Because no padding is used, the decoded
 * input must be a whole number of 16-byte AES blocks, or doFinal fails and that failure is wrapped
 * too.
 */
package calnevio.truckaccess.tools;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manage string decryption with AES algorithm.
 */
public class AesDecryptor
{
	
    private Cipher cipher;

    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    private String ivString = "";
    private String keyString = "";
	
    public AesDecryptor() {
        ivSpec = new IvParameterSpec(ivString.getBytes());
        keySpec = new SecretKeySpec(keyString.getBytes(), "AES");
        
        // If no provider supplies this transformation, the failure is only printed and cipher
        // stays null; decrypt then fails inside its try block and reports it as a "[decrypt]"
        // exception.
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Decrypt string
     * @param aString crypted string
     * @throws Exception if the decryption fails
     */
    public byte[] decrypt(String aString) throws Exception {
    	byte[] decoded;
    	if (aString != null && aString.length() != 0)
    	{
    		try{
    			// Re-initialising before each doFinal makes every call start a fresh CBC chain
    			// from the same IV, so calls do not depend on one another.
    			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);    		 
    			decoded = cipher.doFinal(hexToBytes(aString));
    		} catch (Exception e) {
    			throw new Exception("[decrypt] " + e.getMessage());
    		}

    	} else {
    		throw new Exception("Empty string");
    	}
    	return decoded;    	
    }
    
	/**
	 * Transform Hexa value to byte array.
	 * @param hex hexa string to transform
	 * @return byte array transformed
	 */
    public static byte[] hexToBytes(String hex)
    {
        // Returns null for null or one-character input; in decrypt that null reaches doFinal,
        // which fails and is wrapped. With odd lengths the last character is dropped, so "abc"
        // yields one byte, 0xAB.
        if (hex == null)
            return null;

        if (hex.length() < 2)
            return null;

        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int index = 0; index < length; ++index)
        {
            int offset = index * 2;
            // Each pair of characters is parsed base 16 and narrowed to a signed byte, so "ff"
            // gives 255 and then -1; a non-hex pair throws NumberFormatException.
            bytes[index] = (byte)Integer.parseInt(hex.substring(offset, offset + 2), 16);
        }
        return bytes;
    }
    
}
