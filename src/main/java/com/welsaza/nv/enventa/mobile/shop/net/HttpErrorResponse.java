/*
 * Captures a non-success HTTP reply as a checked exception that holds the status code, the reason
 * phrase and, when the server sent one, the error body. fromHttpUrlConnection reads these from a
 * connection that was already issued, and getMessage joins them into one line for logs.
 */
package com.welsaza.nv.enventa.mobile.shop.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpErrorResponse extends ErrorResponse {

	private static final long serialVersionUID = -1112294195903917079L;

	/**
	 * Not final because fromHttpUrlConnection fills it after construction; it stays null when
	 * there is no error stream.
	 */
	private String mResponseBody;
	private final int mResponseCode;
	private final String mResponseMessage;
	
	public HttpErrorResponse(int responseCode, String responseMessage) {
		mResponseCode = responseCode;
		mResponseMessage = responseMessage;
	}
	
	public int getResponseCode() {
		return mResponseCode;
	}
	
	public String getResponseMessage() {
		return mResponseMessage;
	}
	
	public String getResponseBody() {
		return mResponseBody;
	}
	
	/**
	 * Example: code 404, message "Not Found" and body "{}" give "[HTTP 404 Not Found] - {}";
	 * without a body the dash part is left off.
	 */
	@Override
	public String getMessage() {
		final StringBuilder sb = new StringBuilder();
		
		sb.append("[HTTP ")
				.append(mResponseCode)
				.append(" ")
				.append(mResponseMessage)
				.append(']');
		
		if(null != mResponseBody)
			sb.append(" - ").append(mResponseBody);
			
		return sb.toString();
	}
	
	public static HttpErrorResponse fromHttpUrlConnection(HttpURLConnection connection) throws IOException {
		if(null == connection)
			throw new IllegalArgumentException("HttpURLConnection may not be null");
		
		// getResponseCode sends the request if that has not happened yet, and its IOException
		// propagates to the caller.
		final int responseCode = connection.getResponseCode();
		final String responseMessage = connection.getResponseMessage();
		final HttpErrorResponse response = new HttpErrorResponse(responseCode, responseMessage);
		
		/**
		 * Try to get error message body from error stream
		 */
		final InputStream errStream = connection.getErrorStream();
		if(null != errStream) {
			// The stream is closed after the read, also when the read throws.
			try {
				response.mResponseBody = readInputStream(errStream);
			} finally {
				safelyClose(errStream);
			}
		}
		
		return response;
	}
	
	/**
	 * Same chunked read as DataLoader's helper, but it decodes with the platform default charset
	 * rather than the app charset.
	 */
	private static String readInputStream(final InputStream in) throws IOException {
		if(null == in)
			throw new IllegalArgumentException("InputStream may not be null!");
		
		final byte[] buffer = new byte[1024];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int read;
		while (-1 != (read = in.read(buffer)))
			out.write(buffer, 0, read);
		
		final byte data[] = out.toByteArray();
		
		return new String(data);
	}
	
	private static void safelyClose(Closeable closeable) {
		
		if (closeable == null) {
			return;
		}

		try {			
			closeable.close();
		} catch (IOException e) {
			
		}
	}

}
