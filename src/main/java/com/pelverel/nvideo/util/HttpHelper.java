package com.pelverel.nvideo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import com.pelverel.nvideo.config.AppConfig;

/**
 * Requests run on a fixed thread pool. The executor is null until init() runs, so init() must be
 * called before postAsync.
 */
public final class HttpHelper {
	private static ExecutorService executor;
	private static final String TAG = HttpHelper.class.getCanonicalName();
	private static String charset = "UTF-8";

	public interface HttpCallback {
		void onComplete(Task httpMessage);
	}

	public static abstract class Task implements Runnable {
		String message;
		int timeout = 1;
		private static int instanceCount = 0;
		/**
		 * Serials start at 1 and grow by one for each task built. postAsync returns the serial so
		 * a caller can match it to the task passed to onComplete.
		 */
		public int serial = nextSerial();
		HttpCallback listener;
		String requestPath;
		public String responseBody;
		public int statusCode;

		public Task(HttpCallback listener, String requestPath) {
			this.listener = listener;
			this.requestPath = requestPath;
		}

		private synchronized final int nextSerial() {
			instanceCount++;
			return instanceCount;
		}

		protected final HttpsURLConnection openConnection(String urlSpec) throws IOException {
			URL url = new URL(urlSpec);
			int timeout = AppConfig.getHttpsTimeout();
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setHostnameVerifier(hostnameVerifier);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Both timeouts are the task's timeout field times the configured HTTPS timeout, e.g.
			// 3 × 5000 = 15000 ms. A task timeout of 0 gives 0, which HttpURLConnection treats as
			// no limit.
			connection.setConnectTimeout(this.timeout * timeout);
			connection.setReadTimeout(timeout * this.timeout);
			return connection;
		}

	}

	public static class PostRequest extends Task {

		private String url;

		public PostRequest(HttpCallback listener, String path) {
			super(listener, path);
			this.url = path;
		}

		private final String readStream(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int num;
			// read returns -1 at end of stream, which ends the loop.
			while ((num = in.read(buffer)) > 0) {
				out.write(buffer, 0, num);
			}
			String text = new String(out.toByteArray(), charset);
			out.close();
			return text;
		}

		@Override
		public final void run() {
			AppLog.debug(TAG, "processHttpMessage start ---------------------->\n path:" + url + "\n level:" + timeout + "\n message:" + message);
			HttpsURLConnection connection = null;
			try {
				connection = openConnection(url);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				// This sets the shared static charset, so readStream decodes every later response
				// as GBK, in all tasks.
				charset = "GBK";
				connection.setRequestProperty("Charset", charset);
				connection.setRequestProperty("Content-Type", "application/json");

				connection.connect();
				statusCode = connection.getResponseCode();
				// The body is read only on 200; for any other status responseBody stays null.
				if (HttpURLConnection.HTTP_OK == statusCode) {
					InputStream in = connection.getInputStream();
					this.responseBody = readStream(in);
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including connect or read errors, reaches the listener as status
				// 500.
				statusCode = 500;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			// The listener is called on the pool thread after disconnect, on success and on
			// failure alike.
			if (listener != null) {
				listener.onComplete(this);
			}
		}
	}

	public static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// The platform default verifier is looked up on each call, so later changes to it take
			// effect here.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	public static final void init() {
		// The pool has at least 2 threads: 1 CPU gives 2, and 8 CPUs give 8.
		int cpuNum = Runtime.getRuntime().availableProcessors();
		if (cpuNum < 2) {
			cpuNum = 2;
		}
		executor = Executors.newFixedThreadPool(cpuNum);
		initSslContext();
	}

	private static void initSslContext() {
		SSLContext ctx;
		try {
			ctx = SSLContext.getInstance("TLS");
			// Default trust managers validate the server certificate chain.
			ctx.init(null, null, new SecureRandom());
			// This replaces the process-wide default factory for every HttpsURLConnection opened
			// afterwards. On failure the previous default stays.
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final int postAsync(HttpCallback listener, String url) {
		PostRequest request = new PostRequest(listener, url);
		executor.execute(request);
		return request.serial;
	}

}
