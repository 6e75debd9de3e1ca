/*
 * Turns a string into a hex token and back, and makes and checks 128-digit pass codes. kmEncode
 * puts 32 random letters in front of the text, pads it with spaces, encrypts it with AES/CBC using
 * the fixed key and IV fields, writes the result as hex and adds an 8-character checksum. kmDecode
 * reverses these steps. createPass and checkPass work on their own and do not use the cipher.
 */
package com.milelor.jexam.s001;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WsjCrypt {

	private String iv ="YOUR_IV_16_BYTES";
	private String SecretKey ="YOUR_KEY_16BYTES";
	/**
	 * Supplies the random letters for the 32-character header in kmEncode.
	 */
	private Random rand = new Random();
	private IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());
	private SecretKeySpec keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");
	private Cipher cipher;
	
	public WsjCrypt() {
		try {
			// NoPadding means every input must already be a multiple of 16 bytes, which padString
			// ensures when encrypting.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Km加密字符串
	 * @param key 待加密字符串
	 * @return
	 */
	public String kmEncode(String key) {
		key = key.trim();  //去掉首尾空格
		char[] makeup = new char[32];  //加密字符串头用的32位随机代号
		String keycode = null;
		try {
			for(int i = 0; i < 32; i++) {
				// nextInt(25)+65 gives codes 65..89, so each header character is a letter from 'A'
				// to 'Y'.
				makeup[i] = (char)(rand.nextInt(25)+65);
			}
			String code = new String(makeup);  //32位随机代号
			String result = bytesToHex(encrypt(code+key));
			// For example, the key "abc" becomes 35 bytes, which pads to 48 bytes, which is 96 hex
			// characters, plus 8 checksum characters, for 104 in total.
			keycode = result + checkSum(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keycode;
	}
	

	/**
	 * Km解密字符串, 异常时返回null
	 * @param keycode
	 * @return 解密后的字符串 错误时返回 ERROR(全大写)
	 */
	public String kmDecode(String keycode)  {
		String key = null;
		try {
			keycode = keycode.trim();
			int len = keycode.length();
			// Input shorter than 8 characters, or too short for checkSum, throws here, and the
			// method then returns null rather than "ERROR".
			String code = keycode.substring(len - 8);
			String orgcode = keycode.substring(0, len - 8);  //原始加密部分
			if(code.equals(checkSum(orgcode))) {  //检查校验码和原始加密数据链
				byte[] srcTxt = decrypt(orgcode);  //解密原始加密字符串
				// substring(32) drops the random header. trim removes the padding spaces, which is
				// safe because kmEncode trimmed the key before encrypting.
				key = new String(srcTxt).substring(32).trim();  //去掉前部加密头
			}else {  //校验失败
				key = "ERROR";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}
	
	
	
	
	/**
	 * 校验数据合法性检查码
	 * @param keycode
	 * @return
	 */
	private String checkSum(String keycode) {
		// The highest index is 18, so the string needs at least 19 characters.
		int[] indx = new int[]{17, 18, 7, 1, 13, 9, 11, 3};
		char[] chk = new char[indx.length];
		for(int i = 0; i < indx.length; i++) {
			chk[i] = keycode.charAt(indx[i]);
		}
		return new String(chk);
	}
	
	
	
	
	/**
	 * 通行证显示登陆校验
	 * @param passcode
	 * @param checkcode
	 * @return
	 */
	public boolean checkPass(String passcode,String checkcode) {
		// The indexes go up to 124, so a passcode shorter than 125 characters throws and the
		// method returns false.
		int[] indx = new int[] {94, 96, 58, 22, 111, 90, 121, 20, 28, 33, 77, 103, 83, 124, 82, 43};
		char[] chk = new char[indx.length];
		
		if(null == checkcode) {
			return false;
		}
		
		try {
			for(int i = 0; i < indx.length; i++) {
				chk[i] = passcode.charAt(indx[i]);
			}
			
			if (checkcode.equals(new String(chk))){
				return true;
			}else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		
	}
	
	
	
	/**
	 * 验证通行证码生成
	 * @return
	 */
	public String createPass() {
		StringBuilder pass = new StringBuilder();
		Random rand = new SecureRandom();
		int cks = 0;
		
		for (int i = 0; i < 127; i++) {
			int num = rand.nextInt(10);
			cks += num;
			pass.append(num);
		}
		// This pads the digit sum to a multiple of 8. For example, a sum of 573 leaves 5, so 3 is
		// appended. A remainder of 0 appends 8, giving 128 digits in all.
		int num = (cks%8);
		num = 8 - num;
		cks += num;
		pass.append(num);
		
		
		if (cks % 8 == 0) {
			return pass.toString();
		}else{
			return "ERRORPASS";
		}
		
	}
	
	
	
	
	
	/**
	 * Encode the string using key
	 * 
	 * @param plainText Source string to encode
	 * @return bytes of encoded string. You might want to use bytesToHex()
	 * @throws Exception
	 */
	public byte[] encrypt(String plainText) throws Exception {
		if(plainText == null || plainText.length() == 0) {
			throw new Exception("Empty string");
		}
			
		try {
			// The cipher is re-initialised on every call with the same key and IV, so the same
			// plaintext always gives the same bytes.
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
			return cipher.doFinal(padString(plainText).getBytes());
		} catch (Exception e) {
			throw new Exception("[encrypt] " + e.getMessage());
		}
	}
 
	/**
	 * 
	 * @param code Hex-encoded encrypted string
	 * @return decrypted bytes
	 * @throws Exception
	 */
	public byte[] decrypt(String code) throws Exception {
		if(code == null || code.length() == 0) {
			throw new Exception("Empty string");
		}
			
		try {
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			// Input that does not decode to a multiple of 16 bytes makes doFinal fail, and the
			// error comes back with a "[decrypt]" prefix.
			return cipher.doFinal(hexToBytes(code));
		} catch (Exception e) {
			throw new Exception("[decrypt] " + e.getMessage());
		}
	}
	
	/**
	 * Convert byte array to hex string
	 * @param src
	 * @return
	 */
	public static String bytesToHex(byte[] src){
	    if (src == null)
	        return null;
	    StringBuilder stringBuilder = new StringBuilder();
	    for (int i = 0; i < src.length; i++) {
	        int v = src[i] & 0xFF;
	        // This keeps two digits per byte, so 0x0A becomes "0a" and not "a".
	        if (v < 16) {
				stringBuilder.append("0");
			}
	        String hv = Integer.toHexString(v);
	        stringBuilder.append(hv);
	    }
	    return stringBuilder.toString();
	}
	
	/**
	 * Convert hex string to byte array
	 * @param hexString
	 * @return 
	 */
	public static byte[] hexToBytes(String hexString) {
		if (hexString == null)
			return null;
		if (hexString.length() < 2)
			return null;

		// For an odd length, the last character is ignored.
		int iLen = hexString.length() / 2;
		byte[] retValue = new byte[iLen];
		for (int i = 0; i < iLen; i++) {

			int j = 2 * i;
			// Java 中byte转换为了8位二进制存储的数字
			byte iHi = (byte)(Integer.parseInt(hexString.substring(j, j + 2), 16));

			retValue[i] = iHi;
		}

		return retValue;
	}
	
	/**
	 * Pad string with blank spaces to block size of 16
	 * @param source
	 * @return
	 */
	private static String padString(String source)
	{
	  char paddingChar = ' ';
	  int size = 16;
	  int x = source.getBytes().length % size;
	  // If x is 0, a whole extra block of 16 spaces is added. With 35 bytes, x is 3, so 13 spaces
	  // bring it to 48.
	  int padLength = size - x;
	 
	  StringBuilder sb = new StringBuilder(source);
	 
	  for (int i = 0; i < padLength; i++)
	  {
	    sb.append(paddingChar);
	  }
	 
	  return sb.toString();
	}
	
}
