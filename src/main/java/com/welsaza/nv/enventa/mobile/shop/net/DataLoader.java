/*
 * Base for loaders that fetch shop data and turn JSON replies into Response objects. The instance
 * methods are defaults that throw RuntimeException until a subclass overrides them. The static
 * helpers read a stream into text with the app charset and hand it to one shared Gson instance.
 * Subclasses check the parsed replies through the shared DataContract.
 */
package com.welsaza.nv.enventa.mobile.shop.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.welsaza.nv.enventa.mobile.shop.Configuration;
import com.welsaza.nv.enventa.mobile.shop.modules.bookmarks.Bookmark;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.Shipment;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.LiveSearchEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DataLoader {
	
	/**
	 * Gson instances are thread-safe, so one static instance serves every loader and thread.
	 */
	public static final Gson GSON;
	static {
		final GsonBuilder builder = new GsonBuilder();
		builder.setPrettyPrinting();
		GSON = builder.create();
	}
	protected final DataContract mContract = new DataContract();
	
	public LiveSearchEntry[] liveSearch(String query) 
				throws IOException, DataContractException, ErrorResponse {
		throw new RuntimeException("Not implemented!");
	}
	
	public Article loadArticle(String articleId) 
				throws IOException, DataContractException, ErrorResponse {
		throw new RuntimeException("Not implemented!");
	}
	
	public Bookmark[] loadBookmarksOverview() 
				throws IOException, DataContractException, ErrorResponse {
		throw new RuntimeException("Not implemented!");
	}
	
	public Response loadCatalogEntry(String catalogPath, String entryPath) 
				throws IOException, DataContractException, ErrorResponse {
		throw new RuntimeException("Not implemented!");
	}
	
	public Shipment[] loadShipmentTracking(String trackingId) 
			throws IOException, DataContractException, ErrorResponse {
		throw new RuntimeException("Not implemented!");
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Statics
	
	protected static Response parse(InputStream in) throws DataContractException, IOException {
		if(null == in)
			throw new IllegalArgumentException("InputStream may not be null!");
		
		// The whole stream is buffered into a String before parsing, so memory use grows with the
		// reply size; closing the stream stays with the caller.
		return parse(readInputStream(in));
	}	
	
	protected static Response parse(String data) throws DataContractException, IOException {
		if(null == data)
			throw new IllegalArgumentException("String may not be null!");

		Response parsed;
		try {
			// Malformed JSON becomes a DataContractException and stream failures inside Gson
			// become IOException, so callers see only the declared checked exceptions.
			parsed = GSON.fromJson(data, Response.class);
		} catch (JsonSyntaxException e) {
			throw new DataContractException(e);
		} catch (JsonIOException e) {
			throw new IOException(e);
		}
		
		return parsed;
	}
	
	/**
	 * Read the input stream and return is content as string.
	 * 
	 * @param in The {@link InputStream} to read from
	 * @return The input stream's content as {@link String}
	 * @throws IOException If read operation throws an {@link IOException}
	 */
	protected final static String readInputStream(final InputStream in) throws IOException {
		if(null == in)
			throw new IllegalArgumentException("InputStream may not be null!");
		
		// Reads in 1 KB chunks until read returns -1; a 3000-byte reply may arrive as 1024, 1024
		// and 952 bytes, though read may return fewer per call.
		final byte[] BUFFER = new byte[1024];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER.length);
		int read;
		while (-1 != (read = in.read(BUFFER))) 
			out.write(BUFFER, 0, read);
		
		// Bytes are decoded only once the whole stream has been read, so a multi-byte character
		// split across two chunks stays intact.
		return new String(out.toByteArray(), Configuration.CHARSET);
	}
}
