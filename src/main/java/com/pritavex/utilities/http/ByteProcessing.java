package com.pritavex.utilities.http;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A common utility class for converting streams and arrays between various formats.
 */
public final class ByteProcessing { 
   /**
    * Tag passed to TULog for warnings logged by this class.
    */
   private static final String TAG = "StandardByteProcessing";
   private static final int BUFFER_SIZE = 1024;
	
	private ByteProcessing(){}
	
	
	/**A common way to convert a byte array into a UTF-8 String.
	 * @param byteArray A byte array to convert.
	 * @return The decoded String, or an empty String for a null or empty array.*/
	public static String bytesToString(byte[] byteArray) {
		String string = "";
		// A null or empty array returns "" without trying to decode.
		if(byteArray != null && byteArray.length != 0) {
			try {
				string = new String(byteArray, "UTF-8");
			} catch(UnsupportedEncodingException e) {
				TULog.utilitiesLog(
					TUBaseLogCode.WARNING.high,
					TAG,
					e.getMessage(),
					e
				);
				// On a decode failure the result is the default error code as text, not the
				// decoded bytes.
				string = String.valueOf(TUException.getDefaultErrorCode());
			}
		}
		return string;
	}
	
	/**
	 * Reads from an input stream and returns a byte array. The stream is not closed.
	 * @param stream The stream to read in.
	 * @param size The number of bytes to read, or -1 to read until the end of the stream.
	 * @return The outputted byte array.
	 */
	public static byte[] readStream(InputStream stream, int size) throws IOException {
		// -1 is what getContentLength gives for an unknown length, so it means read until the
		// stream ends.
		boolean infinite = size == -1;
		// A size of 0 returns an empty array without reading the stream.
		if(size != 0) {
			ByteArrayOutputStream bArrayOutStream = new ByteArrayOutputStream(BUFFER_SIZE);
			int bytesRead = 0;
			int i;
			// Stops at end of stream or once size bytes are counted, so a short stream gives fewer
			// than size bytes.
			while((i = stream.read()) != -1 && (infinite || bytesRead++ < size)){
				bArrayOutStream.write(i);
			}
			return bArrayOutStream.toByteArray();
		}
		return new byte[0];
	}
}
