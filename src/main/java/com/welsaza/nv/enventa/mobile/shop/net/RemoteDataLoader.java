/*
 * Talks to the shop web service over HttpURLConnection: each public call builds a Request against
 * the base URL in the service.base.url system property, sends it through load and checks the
 * parsed Response. The constructor must run before any request, because it derives that base URL
 * and publishes it for Request and every loader method. Most loader calls first make sure the
 * remote settings are loaded, and loading them throws ClientOutdatedException when the server
 * demands an app update. load handles headers, Basic authentication, request bodies, cached gzip
 * replies and server errors.
 */
package com.welsaza.nv.enventa.mobile.shop.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welsaza.nv.enventa.mobile.shop.BaseApplication;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.bookmarks.Bookmark;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.Shipment;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.LiveSearchEntry;
import com.welsaza.nv.enventa.mobile.shop.net.requests.ShipmentTrackingRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class RemoteDataLoader extends DataLoader {
	
	private static final String TAG = "RemoteDataLoader";
	private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 20 * 1000; // 20s
	private static final int DEFAULT_READ_TIMEOUT_MILLIS = 30 * 1000; // 30s
	
	/**
	 * Read once from resources; it picks the scheme of the base URL and is passed on to the
	 * settings request.
	 */
	private final boolean mPreferSsl;
	
	private final SharedPreferences mPrefs;
	private final Context mContext;
	
	public RemoteDataLoader(BaseApplication context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		/**
		 * Set the service.host and service.base.url
		 */
		final Resources res = context.getResources();
		mPreferSsl = res.getBoolean(R.bool.prefer_ssl_connection);
		String serviceHost = mPrefs.getString("service_host", "app.shop-service.example");
		String serviceVersion = mPrefs.getString("service_version", context.getString(R.string.service_version));
		final String baseUrl = (mPreferSsl ? "https://" : "http://") 
				+ serviceHost + '/' + serviceVersion + '/';
		
		// System properties make the host and base URL visible to code that holds no reference to
		// this loader, such as Request(String); a second loader overwrites them.
		System.setProperty("service.host", serviceHost);
		System.setProperty("service.base.url", baseUrl);

		// In test builds the default SSL socket factory, and the host name verifier on each HTTPS
		// connection, are set to the platform defaults.
		if(BaseApplication.isTestVersion()) {
			Log.w(TAG, "Test version: using the platform's SSL trust and host name verification");
			usePlatformTrust();
		}
	}
	
	@Deprecated
	private final static HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			// delegate to the platform's host name verification
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
    
	@Deprecated
    private static void usePlatformTrust() {

        try {
        	final TrustManagerFactory tmf =
        			TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        	tmf.init((KeyStore) null);
        	final TrustManager[] platformTrustManagers = tmf.getTrustManagers();

        	final SSLContext sc = SSLContext.getInstance("TLS");
        	sc.init(null, platformTrustManagers, new java.security.SecureRandom());
        	HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	private void assertSettingsLoaded() throws IOException, DataContractException, ErrorResponse {
		// Locking on the class keeps concurrent callers, even on different loader instances, from
		// loading the settings twice; the network request runs while the lock is held, so other
		// callers wait for it.
		synchronized (RemoteDataLoader.class) {
			if(null == Settings.instance())
				loadSettings();
		}
	}
	
	private void loadSettings() throws IOException, DataContractException, ErrorResponse {
		
		final Uri uri = Uri.parse(System.getProperty("service.base.url") + "settings");
		final Request request = new Request(uri);
		request.setPreferSSL(mPreferSsl);
		
		final Response reply = load(request);
		mContract.assertCorrectGetSettingsResponse(reply);
		final Settings loadedSettings = reply.settings;
		
		// The settings are stored before the update check, so a later assertSettingsLoaded finds
		// them and repeats neither the request nor the exception.
		Settings.setInstance(loadedSettings);
		
		final String mandatoryAppUpdate = loadedSettings.getStringProperty("mandatoryAppUpdate");
		// Any non-empty mandatoryAppUpdate value marks the client outdated: the URL goes into
		// system properties, a broadcast limited to one package announces the update, and the call
		// ends with ClientOutdatedException.
		if (false == TextUtils.isEmpty(mandatoryAppUpdate)) {
			// A mandatory update is waiting!			
			System.setProperty("com.welsaza.client.outdated", "true");
			System.setProperty("com.welsaza.client.outdated.url", mandatoryAppUpdate);
			
			final Intent intent = new Intent("com.welsaza.nv.enventa.mobile.shop.UPDATE_AVAILABLE");
			
			intent.setPackage("com.example.shopapp");
			mContext.sendBroadcast(intent);
			
			final Response.ServerError error = new Response.ServerError();
			error.message = "App outdated. Please update!";
			
			throw new ClientOutdatedException(error);
		}
	}
	
	/**
	 * Checks the credentials by sending an authenticated request to the bookmarks endpoint and
	 * discarding the reply; rejected credentials show up as an exception from load. The settings
	 * are not loaded first, and password must not be null.
	 */
	public void login(String userName, String password) 
			throws IOException, DataContractException, ErrorResponse {
		final Uri uri = Uri.parse(System.getProperty("service.base.url") + "bookmarks");
		final Request request = new Request(uri);
		
		PasswordAuthentication userAuth = new PasswordAuthentication(userName, password.toCharArray());
		request.setAuthentication(userAuth);
		
		load(request);
	}
	
	public LiveSearchEntry[] liveSearch(String queryPhrase) 
				throws IOException, DataContractException, ErrorResponse {
		assertSettingsLoaded();
		
		// The encoded phrase becomes the whole query string, not a named parameter; for "a b" the
		// URL ends in liveSearch?a%20b&xml=1.
		final String query = Uri.encode(queryPhrase);
		final StringBuilder url = new StringBuilder(System.getProperty("service.base.url"))
				.append("liveSearch")
				.append('?')
				.append(query)
				.append("&xml=1");
		
		final Uri uri = Uri.parse(url.toString());
		final Request request = new Request(uri);
		
		final Response reply = load(request);
		mContract.assertCorrectGetLiveSearchResponse(reply);
		
		return reply.liveSearch;
	}
	
	public Article loadArticle(String articleId) 
				throws IOException, DataContractException, ErrorResponse {
		assertSettingsLoaded();
		
		final String id = Uri.encode(articleId);
		final StringBuilder url = new StringBuilder(System.getProperty("service.base.url"))
				.append("articles")
				.append('/')
				.append(id);
		
		final Uri uri = Uri.parse(url.toString());
		final Request request = new Request(uri);
		
		// When a login is stored, Request.getUri also switches this request to HTTPS and appends a
		// user query parameter.
		final PasswordAuthentication userAuth = LoginManager.getInstance().getAuthentication();
		request.setAuthentication(userAuth);
		
		final Response reply = load(request);
		mContract.assertCorrectGetArticleResponse(reply);
		
		return reply.article;
	}
	
	public Bookmark[] loadBookmarksOverview() 
				throws IOException, DataContractException, ErrorResponse {
		assertSettingsLoaded();
		
		final StringBuilder url = new StringBuilder(System.getProperty("service.base.url"))
			.append("bookmarks");
		
		final Uri uri = Uri.parse(url.toString());
		final Request request = new Request(uri);
		
		final PasswordAuthentication userAuth = LoginManager.getInstance().getAuthentication();
		request.setAuthentication(userAuth);
		
		final Response reply = load(request);
		mContract.assertCorrectGetBookmarkOverviewResponse(reply);
		
		return reply.bookmarks;
	}
	
	public Response loadCatalogEntry(String catalogPath, String relativePath) 
			throws IOException, DataContractException, ErrorResponse {
		assertSettingsLoaded();
		
		// A path starting with $ names a settings property: "$root" looks up the property root and
		// uses its value as the catalog path, and keeps "$root" itself when the property is
		// missing.
		if(null != catalogPath && catalogPath.startsWith("$")) {
			final String propertyKey = catalogPath.substring(1);
			final String property = Settings.instance().getStringProperty(propertyKey);
			
			if(null != property)
				catalogPath = property;
		}
		
		// Uri.encode escapes slashes too, so a multi-level catalog path becomes a single path
		// segment.
		final String encodedCatalogPath = Uri.encode(catalogPath);
		final StringBuilder url = new StringBuilder(System.getProperty("service.base.url"))
			.append("catalogs").append('/')
			.append(encodedCatalogPath);
		
		if(null != relativePath) {
			// Commas stay literal in the path parameter and other reserved characters are escaped,
			// so "a b,c" becomes a%20b,c.
			final String path = Uri.encode(relativePath, ",");
			url.append("?path=");
			url.append(path);
		}
		
		final Uri uri = Uri.parse(url.toString());
		
		final Request request = new Request(uri);
		PasswordAuthentication userAuth = LoginManager.getInstance().getAuthentication();
		request.setAuthentication(userAuth);
		
		final Response reply = load(request);
		mContract.assertCorrectGetCategoryResponse(reply);
		
		return reply;
	}
	
	public Shipment[] loadShipmentTracking(String trackingId) 
			throws IOException, DataContractException, ErrorResponse {
		
		// Skips both the settings check and the contract check, and returns the shipments field as
		// parsed, which is null when absent.
		ShipmentTrackingRequest request = new ShipmentTrackingRequest(trackingId);
		
		final Response reply = load(request);
		return reply.shipments;
	}
	
	/**
	 * Starts the request and returns the reply
	 */
	public Response load(Request request) throws IOException, DataContractException, ErrorResponse {
		Uri uri = request.getUri();
		
		final HttpURLConnection connection = connectTo(uri);
		connection.setRequestMethod(request.getMethod());
		// Header values come from the request map, including Content-Type and User-Agent from the
		// Request constructor and any header added before the call.
		for(String headerField : request.getHeaderFields())
			connection.setRequestProperty(headerField, request.getHeader(headerField));
		
		final PasswordAuthentication authentication = request.getAuthentication();
		// Basic credentials are set after the request headers, so they replace any Authorization
		// header the request set itself.
		if(null != authentication)
			addBasicAuthentication(connection, 
					authentication.getUserName(), 
					new String(authentication.getPassword()));

		final String requestBody = request.getBody();
		// Output is enabled only for a non-empty body; a plain Request has no body and is sent as
		// a GET.
		final boolean hasBody = false == TextUtils.isEmpty(requestBody);
		connection.setDoOutput(hasBody);
		
		try {
			if(hasBody) {
				// getBytes uses the platform default charset, and the fixed length must match the
				// byte count, not the character count.
				final byte[] requestData = requestBody.getBytes();
				
				connection.setFixedLengthStreamingMode(requestData.length);
				// This output stream is not closed here; disconnect in the finally block releases the
				// connection, also when connecting or writing fails.
				OutputStream out = connection.getOutputStream();
				out.write(requestData);
				out.flush();
			}
			
			final int responseCode = connection.getResponseCode();
			// Only status 200 counts as success; any other code, including other 2xx codes and
			// redirects, which are not followed, becomes an HttpErrorResponse with the error body.
			if(200 != responseCode) 
				throw HttpErrorResponse.fromHttpUrlConnection(connection);
			
			InputStream inputObject = connection.getInputStream();
			
			// Cached responses are read as gzip; if that fails, the request is repeated bypassing the cache
			if (inputObject != null && inputObject.getClass().getName().contains("Cache")) {
				try {
					inputObject = new GZIPInputStream(inputObject);
				}
				catch(IOException ex) {
					if (inputObject != null) {
						try {
							inputObject.close();
						} catch (IOException ignored) {
						}
					}
					
					request.setHeader("Cache-Control","no-cache");
					return load(request);
				}
			}
			
			final String host = connection.getURL().getHost();
			if(!uri.getHost().equals(host)) {
				String message = "request '" + uri.toString();
				message += "' was redirected to host '" + host;
				message += ". Need to sign on?";
				new IOException(message);
			}
			
			final String content = readInputStream(inputObject);
			// Malformed JSON becomes a DataContractException here; a reply whose error field is
			// set becomes ServerErrorResponse before any validator runs.
			final Response reply = parse(content);
			
			if(reply.isError()) {
				final Response.ServerError error = reply.error;
				throw new ServerErrorResponse(error);
			}
			
			// The base Request returns no validator, so only subclasses that supply one add checks
			// here.
			final ResponseValidator validator = request.getResponseValidator();
			if(null != validator)
				validator.validate(reply);
			
			return reply;
		}
		finally {
			// Runs on every path, including the return after a gzip retry and every thrown error.
			connection.disconnect();
		}
	}

	
	/**
	 * Example: user u and pass p give the header Authorization: Basic dTpw; NO_WRAP keeps the
	 * Base64 text on one line.
	 */
	private static void addBasicAuthentication(HttpURLConnection conn, 
			String user, String pass) {
		
		if(null == conn)
			throw new IllegalArgumentException("connection = null");
		if(null == user)
			throw new IllegalArgumentException("user = null");
		if(null == pass)
			throw new IllegalArgumentException("pass = null");
		
		final String CREDENTIALS_SEPARATOR = ":";
		final int FLAGS = Base64.NO_WRAP;
		
		final String userColonPass = (user + CREDENTIALS_SEPARATOR + pass);
		final String bytes = Base64.encodeToString(userColonPass.getBytes(), FLAGS);
		final String auth = "Basic " + bytes;
		conn.setRequestProperty("Authorization", auth);
	}
	
	private HttpURLConnection connectTo(Uri uri) throws IOException {
		return connectTo(uri.toString());
	}
	
	private HttpURLConnection connectTo(String url) throws IOException {
		if(null == url)
			throw new IllegalArgumentException("uri == null!");
		
		final URL urlInstance = new URL(url);
		final HttpURLConnection connection = 
				(HttpURLConnection) urlInstance.openConnection();
		
		connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
		connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
		// Because redirects are not followed, a redirect reaches load as a non-200 status; caching
		// is on, which is how load meets cached replies.
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(true);
		
		if(BaseApplication.isTestVersion() && (connection instanceof HttpsURLConnection)) {
			final HttpsURLConnection secureConnection = (HttpsURLConnection) connection;
			secureConnection.setHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
		}
		
		return connection;
	}
	
	private void _applyDevSettings(final Request request) {
		throw new IllegalStateException("Only allowed in debug mode!");
	}
	
	/**
	 * Describes one GET call: its URI, headers, optional credentials and HTTPS preference.
	 * Subclasses can override the method, body and validator that load reads.
	 */
	public static class Request {
		
		/**
		 * incrementAndGet gives each request a distinct id starting at 1, even across threads.
		 */
		private static final AtomicLong REQUEST_COUNTER = new AtomicLong();
		
		private final long mRequestId;
		private final Uri mUri;
		private final Map<String, String> mHeaders = new HashMap<String, String>();
		private PasswordAuthentication mAuthentication;
		private boolean mPreferSSL;
		
		public Request(String relativeUrl) {
			this(Uri.parse(System.getProperty("service.base.url") + relativeUrl));
		}
		
		public Request(Uri uri) {
			mRequestId = REQUEST_COUNTER.incrementAndGet();
			
			mHeaders.put("Content-Type", "application/json");
			mHeaders.put("User-Agent", System.getProperty("http.agent"));
			
			mUri = uri;
		}

		public void setPreferSSL(boolean preferSsl) {
			mPreferSSL = preferSsl;
		}
		
		public Uri getUri() {
			final Uri uri = mUri;			
			
			if(null != mAuthentication) {
				// Authenticated requests always use HTTPS and carry the user name
				Uri.Builder builder = uri.buildUpon();
				
				builder.scheme("https");
				
				builder.appendQueryParameter("user", mAuthentication.getUserName());
				
				return builder.build();
			}
			
			// Without credentials, the SSL preference alone switches the scheme; with neither, the
			// stored URI is returned unchanged.
			if(mPreferSSL)
				return uri.buildUpon().scheme("https").build();
			
			return uri;
		}
		
		public long getRequestId() { return mRequestId; }

		public final void setAuthentication(PasswordAuthentication authentication) { mAuthentication = authentication; }
		public final PasswordAuthentication getAuthentication() { return mAuthentication; }
		
		public void setHeader(String headerName, String headerValue) {
			mHeaders.put(headerName, headerValue);
		}
		
		public Set<String> getHeaderFields() { return mHeaders.keySet(); }
		public String getHeader(String headerField) { return mHeaders.get(headerField); }		
		
		/**
		 * GET with no body and, below, no validator; subclasses override these to change what load
		 * sends and checks.
		 */
		public String getMethod() { return "GET"; }
		public String getBody() { return null; }
		
		public ResponseValidator getResponseValidator() {
			return null;
		}
	}
	
}
