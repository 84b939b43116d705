/*
 * Encrypts and decrypts UTF-8 strings with AES/CBC/PKCS5Padding, building a new Cipher for each
 * call, and formats device identity strings from RenteDex state. Failures go to Helper.DebugPrint
 * and come back as empty results rather than exceptions.
 */
package com.rentedex.api;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption
{

	// Static methods

	protected static byte[] encryptString(String Data)
	{
		try
		{
			if (Data.equals(""))
			{
				return new byte[0];
			}

			byte[] Bytes = Data.getBytes("UTF-8");

			Cipher Core = Encryption.createCipher(Cipher.ENCRYPT_MODE);

			return Core.doFinal(Bytes);
		}
		catch (Exception e)
		{
			Helper.DebugPrint(e.getMessage());
			return new byte[0];
		}
	}

	protected static String decryptString(byte[] Bytes)
	{
		try
		{
			if (Bytes.length == 0)
			{
				return "";
			}

			Cipher Core = Encryption.createCipher(Cipher.DECRYPT_MODE);

			byte[] DecryptedBytes = Core.doFinal(Bytes);

			return new String(DecryptedBytes, "UTF-8");
		}
		catch (Exception e)
		{
			Helper.DebugPrint(e.getMessage());
			return "";
		}
	}

	/**
	 * Derives a 256-bit key with PBKDF2WithHmacSHA1 over 1000 iterations, using
	 * RenteDex.CustomSalt when UseCustomSalt is set and a built-in salt otherwise, with a fixed
	 * IV. A null return makes doFinal in either caller throw, and their catch returns an empty
	 * result.
	 */
	protected static Cipher createCipher(int Mode)
	{
		try
		{
			String Salt;

			if (RenteDex.UseCustomSalt)
			{
				Salt = RenteDex.CustomSalt;
			}
			else
			{
				Salt = "IpaZ%ux4AH%z$60n";
			}

			byte[] SaltBytes = Salt.getBytes("UTF-8");

			char[] Password = "n2i7v@RJls$!u^%p".toCharArray();

			byte[] IV = "@GCX^L%Jw9rbGy7k".getBytes("UTF-8");

			IvParameterSpec IVSpec = new IvParameterSpec(IV);

			PBEKeySpec Spec = new PBEKeySpec(Password, SaltBytes, 1000,
			                                 256);

			SecretKey Secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(Spec);

			SecretKeySpec KeySpec = new SecretKeySpec(Secret.getEncoded(),
			                                          "AES");

			Cipher Core = Cipher.getInstance("AES/CBC/PKCS5Padding");

			Core.init(Mode, KeySpec, IVSpec);

			return Core;
		}
		catch (Exception e)
		{
			Helper.DebugPrint(e.getMessage());

			return null;
		}
	}

	/**
	 * Tab-joined; two empty strings give "" instead of a lone tab.
	 */
	protected static String joinFields(String String1, String String2)
	{
		if (String1.equals("") && String2.equals(""))
		{
			return "";
		}

		return String1 + "\t" + String2;
	}

	/**
	 * Empty or lone-tab credentials become " \t ", so both fields read as a single space.
	 */
	protected static String getDeviceSignature()
	{
		String Data = Encryption.decryptString(RenteDex.securityCredentials);

		if (Data.equals("") || Data.equals("\t"))
		{
			Data = " \t ";
		}

		return Data;
	}

	/**
	 * Removes '-' and ':', upper-cases, then skips zeros only until the first other character, so
	 * "0a-0b" becomes "A0B".
	 */
	protected static String getFormattedDeviceId()
	{
		String Data = "";

		String DeviceId = RenteDex.deviceId.replace("-",
		                                      "").replace(":", "").toUpperCase();

		// Leading zeros are skipped
		for (int i = 0; i < DeviceId.length(); i++)
		{
			String Char = DeviceId.substring(i, i + 1);

			if (!(Char.equals("0") && Data.equals("")))
			{
				Data += Char;
			}
		}

		int Unused = Data.length() - 27;

		if (Unused > 0)
		{
			Data = Data.substring(Unused, Data.length() - Unused);
		}

		return Data;
	}

}
