package com.pritavex.utilities;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Utility functions related to encryption.
 */
public class Encryption
	{
    private static final String TAG = "TUEncryption";

    /**
     * Randomly generates a hexadecimal value of the specified
     * number of bits.
     *
     * @param singleRandomBits: The number of bits in length for the given number
     * @param srand: The SecureRandom source of randomness
     * @return String: A randomly generated hex value
     */
    public static String generateRandomHex(int singleRandomBits,
             SecureRandom srand)
        {
        BigInteger bi = new BigInteger(singleRandomBits,  srand);

        // The value is uniform in 0 to 2^bits - 1. %016X left-pads with zeros to 16 upper-case hex
        // digits; above 64 bits the string grows longer.
        return String.format("%016X", bi);
        }

    /**
     * Computes the upper-case hex SHA-256 hash of the concatenated values,
     * or the default error code as a string on failure.
     */
    static String computeSha256Hash(String deviceIDSha256, String appName,
			String singleRandomHex)
		{

        String hash;

		try
			{
			// The order is device ID, random hex, then app name; reordering changes every hash.
			final String clearText = deviceIDSha256 + singleRandomHex + appName;

			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			final byte[] bytes = md.digest(clearText.getBytes(Charset.forName("UTF-8")));

			StringBuilder sb = new StringBuilder(2 * bytes.length);

			for (byte b : bytes)
				{
				// %02X prints a negative byte in two's complement, -1 as FF, so the hash is always
				// 64 characters.
				sb.append(String.format("%02X", b));
				}

			hash = sb.toString();
			
			TULog.utilitiesLog(TUBaseLogCode.DEBUG.low,
					TAG, "hash (" + hash.length() +"): " + hash,
                    null);
			}
		catch (NoSuchAlgorithmException e)
			{
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low,
                    TAG, "Error creating device ID1:" + e.getMessage(),
                    e);

            // Failure returns the default error code as text, so callers must compare against it
            // rather than expect 64 hex digits.
            hash = String.valueOf(TUException.getDefaultErrorCode());
			}
		catch (Exception e)
			{
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low,
                    TAG, "Error creating device ID2:" + e.getMessage(),
                    e);

            hash = String.valueOf(TUException.getDefaultErrorCode());
			}

		return hash;
		}
	}
