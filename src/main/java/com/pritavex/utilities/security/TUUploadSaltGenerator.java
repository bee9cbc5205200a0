package com.pritavex.utilities.security;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * Builds an upload salt from file contents, a timestamp and a nickname.
 */
public class TUUploadSaltGenerator {
	/*Tag for identifying the UploadSalt Generator*/
	private static final String TAG = "TUUploadSaltGenerator";
	/**
	 * @return Salt
	 */
	public static String getSalt(File f, String timestamp, String nickname) {
		// This is "0" whenever the file cannot be read, so every unreadable file gives the same
		// salt for the same timestamp and nickname.
		String crc32 = computeCRC32(f); // CRC32
		// Generate timestamp|CRC|nickname
		String firstHash = timestamp + crc32 + nickname;
		// Shuffle Bits
		byte[] data = firstHash.getBytes(Charset.forName("UTF-8"));
		// Each byte is rotated right by its index mod 8, then inverted. For example, 0x02 at index
		// 1 becomes 0x01, then 0xFE.
		byte[] commonHashBytes = shuffleBits(data);
		// Hash the shuffled bytes
		String secondHash = hashAString(commonHashBytes);
		// Null only if SHA-256 is unavailable. Otherwise the result is 64 lower-case hex
		// characters.
		return (secondHash != null) ? secondHash.toLowerCase() : secondHash;
	}

	/*
	 * Returns the CRC32 of the file contents as 8 hex digits, or "0" on error
	 */
	private static String computeCRC32(File f) {
		String toReturn = "0";
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Error find file: " + f.getPath(), e);
			return toReturn;
		}
		try {
			try {
				CRC32 crc32 = new CRC32();
				int bufsize = 0;
				byte data[] = new byte[65536];
				while ((bufsize = in.read(data)) != -1) {
					crc32.update(data, 0, bufsize);
				}
				long crcval = crc32.getValue();
				in.close();
				// Zero-padded to 8 hex digits, e.g. 0x1a2b gives "00001a2b".
				toReturn = String.format(("%08x"), crcval);
			} catch (IOException e) {
				e.printStackTrace();
				toReturn = "0";
			}
			// This also runs after a read error, so the stream is closed on that path. A second
			// close on an already closed stream has no effect.
			in.close();
		} catch (IOException e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "IO Error while accessing file: " + f.getPath(), e);
		}
		return toReturn;
	}

	/**
	 * hashAString - hashes the data with SHA-256 and returns it as upper-case hex
	 * 
	 * @param b
	 *            - byte array of data to hash
	 */
	private static String hashAString(byte[] b) {
		String hash = null;
		try {
			MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
			byte[] messageDigest;
			messageDigest = algorithm.digest(b);
			StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
			for (byte aMessageDigest : messageDigest) {
				// Byte arguments print as unsigned, so -1 gives "FF". 32 digest bytes give 64
				// characters.
				hexString.append(String.format("%02X", aMessageDigest));
			}
			hash = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Error in hashAString()", e);
		}
		return hash;
	}

	/**
	 * rightRotateBits - Used to shift bits (8 bits per byte of hex) to the
	 * right
	 * 
	 * @param number
	 *            - byte value to change
	 * @param n
	 *            - number of right shifts to perform
	 */
	static byte rightRotateBits(byte number, int n) {
		byte toReturn = number;
		// The shift is reduced mod 8, e.g. index 10 rotates by 2. A shift of 0 returns the byte
		// unchanged.
		if (n >= 8 || n <= -8) {
			n = n % 8;
		}
		byte shifted = (byte) (number >> n);
		byte wrapped = (byte) (number << (8 - n));
		toReturn = (byte) (shifted | wrapped);

		return toReturn;
	}

	/**
	 * shuffleBits - Shifts bits and inverses the bytes of data
	 * 
	 * @param data
	 *            - data to shift and invert
	 */
	private static byte[] shuffleBits(byte[] data) {
		byte[] toReturn = null;
		byte byteHolder;
		// Empty input hashes one zero byte instead. From getSalt the data is never empty, since
		// the CRC part has at least one character.
		if (data.length == 0) {
			toReturn = new byte[1];
		} else {
			toReturn = new byte[data.length];
			for (int bit_index = 0; bit_index < data.length; bit_index++) {
				byteHolder = rightRotateBits(data[bit_index], bit_index);
				byteHolder = (byte) (~byteHolder);
				toReturn[bit_index] = byteHolder;
			}
		}
		return toReturn;
	}
}
