/*
 * Sends GET and POST requests over HttpURLConnection with 20-second timeouts, gzip-compressing
 * large POST bodies and decoding gzip or deflate responses. Every request goes through
 * openConnection. It gets a proxy-aware connection from NetworkUtils and, for HTTPS to the app
 * server, installs a socket factory from a lazily built static SSLContext. That context's trust
 * manager checks each server certificate against one certificate loaded from a raw keystore
 * resource. readResponse stores the status in responseCode and throws HttpStatusException for
 * anything but 200, so each request overwrites the code left by the previous one.
 */
package ralviza;

import android.content.Context;
import android.util.Log;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpClient {

	/**
	 * Guards the one-time build of the shared sslContext.
	 */
	private static final Object lock = new Object();

	private boolean sslInitialized = false;	
	
	private int connectTimeout;
	private int readTimeout;
	/**
	 * Status of the last response read by readResponse; 0 until one has been read.
	 */
	private int responseCode;
	
	/**
	 * Built once per process by getSslContext. It is volatile so that the unlocked null check in
	 * the double-checked locking sees a fully published context.
	 */
	private static volatile SSLContext sslContext;	
 
	private HttpClient(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}
	
	/**
	 * Both timeouts are in milliseconds, as HttpURLConnection expects, so 20000 is 20 seconds.
	 */
	public static HttpClient create() {
		return new HttpClient(20000, 20000);
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public String post(Context context, String url, String body, String encoding) throws IOException {
		// Treats the URL as the app server whatever its prefix, does not retry, and allows
		// compression. Declares the IOExceptions that postWithOptions rethrows, so callers can
		// tell timeouts and unknown hosts apart.
		return postWithOptions(context, url, body, encoding, true, false, true);   
	}
	
	/**
	 * Posts body and returns the response text on status 200, and isInServer decides whether the
	 * pinned SSL context is used. With retryIfFailed set, a non-200 status or an I/O failure while
	 * writing or reading triggers exactly one more attempt with retry off, and that attempt's
	 * result or exception becomes this call's. A failure to open the connection is not retried.
	 * The retry runs from inside the catch, so it finishes before this attempt's stream and
	 * connection are closed.
	 */
	public String postWithOptions(Context context, String url, String body, String encoding, boolean isInServer, boolean retryIfFailed, boolean compress) {
		DataOutputStream dos = null;
		String response;
		
		// Only bodies longer than 512 chars are gzipped. For example, a 600-char body is sent
		// compressed with a Content-Encoding header, while a 300-char one is sent raw. The length
		// counts chars, not encoded bytes.
		if (compress && body.length() > 512) {
			compress = true;
		} else {
			compress = false;
		} 

		HashMap<String, String> headers = new HashMap<String, String>();
		
		if (compress) {
			headers.put("Content-Encoding", "gzip");
		}

		HttpURLConnection connection;
		try {
			connection = openConnection(context, url, true, encoding, headers, isInServer);
		} catch (IOException e) {
			// Rethrows the checked IOException unchecked, so postWithOptions needs no throws clause.
			throw sneakyThrow(e);
		}
		
		try {
            dos = new DataOutputStream(connection.getOutputStream());

            
            if (compress) {  			
				// GzipUtils always encodes as UTF-8, so the encoding argument only affects
				// uncompressed bodies.
				dos.write(GzipUtils.compress(body)); 
			} else {
				dos.write(body.getBytes(encoding));
			}
            
			dos.flush();
			// readResponse throws HttpStatusException for any status other than 200, which lands
			// in the first catch below.
			response = readResponse(connection); 
			if (responseCode == 200) {
				return response;
			}
			if (retryIfFailed) { //Retry once
				response = postWithOptions(context, url, body, encoding, isInServer, false, compress);
			}
		} catch (HttpStatusException e) {
			if (retryIfFailed) { //Retry once
				response = postWithOptions(context, url, body, encoding, isInServer, false, compress);
			}
			else {
				throw sneakyThrow(e);
			}
		} catch (IOException e) {
			if (retryIfFailed) { //Retry once
				response = postWithOptions(context, url, body, encoding, isInServer, false, compress);
			}
			else {
				throw sneakyThrow(e);
			}
		} finally {
			ConfigWriter.close(dos);
			if (connection != null) connection.disconnect();
		}

		return response;
	} 
	
	/**
	 * Issues a GET and returns the body, requiring status 200, and uses the pinned SSL context
	 * only when the URL starts with AppConstants.SERVER_URL. When both respHeadersName and
	 * respHeaders are given, respHeaders is refilled with those response headers. There is no
	 * retry, and failures surface as declared IOExceptions.
	 */
	public String getWithHeaders(Context context, String url, String encoding, HashMap<String, String> reqHeaders, 
			List<String> respHeadersName, HashMap<String, String> respHeaders) throws IOException {
		HttpURLConnection connection = openConnection(context, url, false, encoding, reqHeaders);
		try {
			connection.connect();
		} catch (Exception e) {
			// Any connect failure, unchecked ones included, is rewrapped as an IOException
			// carrying only the original's toString text.
			throw new IOException(e.toString());
		}

		try {
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// The status is checked before headers are read, so respHeaders is left untouched
				// when the request fails.
				throw new HttpStatusException(status);
			}

			if (respHeadersName != null && respHeaders != null) {
				readHeaders(connection, respHeadersName, respHeaders);
			}

			return readResponse(connection);
		} finally {
			connection.disconnect();
		}
	}
	
	//Certificate method
	private static SSLContext getSslContext(Context context) {
		// The outer check skips the lock once the context is built. The inner check stops a thread
		// that waited on the lock from building it a second time. If building fails, the exception
		// is only printed and sslContext stays null, so the next call tries again.
		if (sslContext == null) {
			synchronized (lock) {
				if (sslContext == null) {
					try {										
						KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
						InputStream is = null;
						try {							
							is = context.getResources().openRawResource(R.raw.store); //Raw file
							// The keystore uses the platform default type, and the finally closes
							// the resource stream even when load fails.
							ks.load(is, "KEYSTORE_PASSWORD".toCharArray());							
						} finally {
							ConfigWriter.close(is);
						}
						
						/* Get actual certificate */						
						Certificate cer = ks.getCertificate("37body");
						
						X509Certificate cert;
						is = new ByteArrayInputStream(cer.getEncoded());
						
				        // The stored certificate is re-parsed from its encoded bytes into an
				        // X509Certificate so that its validity dates can be checked.
				        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				        cert = (X509Certificate) certFactory.generateCertificate(is);
				        
				        ConfigWriter.close(is);

				        // checkValidity throws if the current time is outside the certificate's
				        // dates, which ends the build through the catch below.
				        if (null != cert)
					        cert.checkValidity();
				        else
					        throw new CertificateException("Embedded SSL certificate has expired.");
				        X509Certificate[] chain = { cert };

						/* Initialize SSL context */						
						SSLContext context1 = SSLContext.getInstance("TLS");												
						// The trust manager receives the keystore certificate to verify server
						// chains against. No key managers are passed, so no client certificate is
						// offered, and a null SecureRandom lets the platform pick one.
						context1.init(null, new TrustManager[] {
								new CertificateTrustManager(cer, chain)
						}, null);
						sslContext = context1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return sslContext;
	}

	private HttpURLConnection openConnection(Context context, String url, boolean isPost, String encoding, HashMap<String, String> headers) throws IOException {
		// Derives isInServer from the URL prefix; getWithHeaders relies on this overload.
		return openConnection(context, url, isPost, encoding, headers, url.startsWith(AppConstants.SERVER_URL));
	}
	
	private HttpURLConnection openConnection(Context context, String url, boolean isPost, String encoding, HashMap<String, String> headers, boolean isInServer) throws IOException {
		HttpURLConnection connection = NetworkUtils.openConnection2(context, url);
		// Plain HTTP connections, and HTTPS when isInServer is false, keep the default socket
		// factory.
		if (connection instanceof HttpsURLConnection) {
			if (isInServer) {
				HttpsURLConnection connection1 = (HttpsURLConnection) connection;
				connection1.setSSLSocketFactory(getSslContext(context).getSocketFactory());
			}
		}
		
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		// Always accept compressed data
		connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
		// Charset is sent only as a request header; it does not change how the body bytes are
		// encoded.
		connection.setRequestProperty("Charset", encoding);
		
		// Caller headers are added with addRequestProperty, so a name already set above, such as
		// Accept-Encoding, gets an extra value rather than being replaced.
		if (headers != null) 
			addHeaders(connection, headers);		
		
		if (isPost) {
			// Output must be enabled before postWithOptions calls getOutputStream.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
		} else {
			connection.setRequestMethod("GET");		
		}
		return connection;
	}
	
	private void addHeaders(HttpURLConnection connection, HashMap<String, String> headers) {
		for (Map.Entry<String, String> entry: headers.entrySet()) {
			connection.addRequestProperty(entry.getKey(), entry.getValue());
		}		
	}
	
	private void readHeaders(HttpURLConnection connection, List<String> headersName, HashMap<String, String> headers) {
		// Clears the map first, so it ends up holding only the requested names that the response
		// actually has; a missing header is left out rather than stored as null.
		headers.clear();
		
		for (String header: headersName) {
			String value = connection.getHeaderField(header);
			if (value != null) {
				headers.put(header, value);
			}
		}
	}
	
	private String readResponse(HttpURLConnection connection) throws IOException {
		// Content-Encoding is read before the body so a decoder can be chosen; null means the body
		// is read as is.
		String encoding = connection.getContentEncoding();
		
		responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw new HttpStatusException(responseCode);
		}		
		
		InputStream is = null;		
		// An IllegalStateException from getInputStream is swallowed, so it surfaces as the
		// IOException below.
		try {
			is = connection.getInputStream();
		} catch (IllegalStateException e) {}
		if (is == null) {
			throw new IOException("HttpURLConnection.getInputStream() returned null");
		}		
		
		// Matching uses contains, so a value such as x-gzip also selects GZIPInputStream, and gzip
		// wins when both names appear.
		if (encoding != null && encoding.contains("gzip")) {
			is = new GZIPInputStream(is);
		} else if (encoding != null && encoding.contains("deflate")) {
			is = new InflaterInputStream(is);
		}

		try {				
			byte[] array = StreamUtils.readAll(is);				
			// Decodes with the platform default charset, not the request's encoding argument; on
			// Android that default is UTF-8.
			return new String(array);
		} finally {
			ConfigWriter.close((Closeable) is);
		}
	}	

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original checked exception propagates
		// unchanged. The RuntimeException return type only lets callers write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}
	
	/**
	 * Accepts a server chain only if every certificate in it is within its dates and verifies
	 * against the public key of the one pinned certificate; checkClientTrusted does nothing.
	 */
	static class CertificateTrustManager implements X509TrustManager {
				
		private Certificate certificate;
		/**
		 * Returned as the accepted issuers; it holds the pinned certificate.
		 */
		private X509Certificate[] certificates;
		
		public CertificateTrustManager(Certificate certificate, X509Certificate[] certificates) {
			this.certificate = certificate;
			this.certificates = certificates;
		}
		
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			GeneralSecurityException exception = null;
			// A null or empty chain or auth type fails before any certificate is examined.
			if (chain == null || chain.length == 0) {
				exception = new CertificateException("Certificate chain is invalid.");
			} else if (authType == null || authType.length() == 0) {
				exception = new CertificateException("Authentication type is invalid.");
			} else {
				try {
					for (int i = 0; i < chain.length; i++) {
						X509Certificate certificate1 = chain[i];										
						long notBefore = certificate1.getNotBefore().getTime();
						long notAfter = certificate1.getNotAfter().getTime();
						long current = System.currentTimeMillis();
						
				        // A certificate outside its dates is reported as a wrong device clock: the
				        // user sees a toast, and the CertificateException propagates directly,
				        // since none of the catches below match it.
				        if (current < notBefore || current > notAfter) {		
				        	ToastUtils.showToast(LightApplication.getInstance(), R.string.err_time_not_match);
							throw new CertificateException("Invalid system time.");
				        }
				        
						certificate1.checkValidity();
						// Every certificate in the chain, root included, must be signed by the
						// pinned key, so a certificate signed by any other key fails here and is
						// caught below.
						certificate1.verify(certificate.getPublicKey());
					}
				} catch (InvalidKeyException e) {
					exception = e;
				} catch (NoSuchAlgorithmException e) {
					exception = e;
				} catch (NoSuchProviderException e) {
					exception = e;
				} catch (SignatureException e) {
					exception = e;
				}
			}

			// The invalid-input cases and the caught verification failures are logged and then
			// rethrown wrapped in a CertificateException.
			if (exception != null) {
				Log.e("MyHttpClient", "Certificate error", exception);
				throw new CertificateException(exception);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return certificates;
		}		
		
	}
	
	/**
	 * An IOException subtype carrying the non-200 status, so callers catching IOException also
	 * receive HTTP failures. For example, status 404 gives the message "Http status exception-404"
	 * and getStatusCode returns 404.
	 */
	public static class HttpStatusException extends IOException {
		private static final long serialVersionUID = 1L;
		
		private int statusCode;
		
		public HttpStatusException(int statusCode){
			super("Http status exception-"+statusCode);
			this.statusCode = statusCode;
		}
		
		public int getStatusCode(){
			return this.statusCode;
		}

	}

}
