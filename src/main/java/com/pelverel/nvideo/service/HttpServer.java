/*
 * Runs HTTPS requests against one configured host and port: JSON posts, avatar downloads and
 * avatar uploads. Public calls give each request an id, wrap it in an HttpMessage or FileMessage
 * and post it to a Handler on the main looper. handleMessage passes the request to a fixed thread
 * pool, where the blocking work runs and returns a result code that is posted back as a new
 * message. On the main thread that result becomes onSuccess or onError on the HttpListener, and
 * failed JSON posts are re-queued after one second until their attempt limit is reached. release
 * clears the listener, stops the pool and removes queued messages.
 */
package com.pelverel.nvideo.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelverel.nvideo.api.ServiceUrls;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.util.AppLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpServer implements Handler.Callback{
	/**
	 * Despite the name, every check is delegated to the platform's default hostname verifier, so
	 * host names are verified as usual.
	 */
	public static HostnameVerifier allHostsVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String s, SSLSession sslsession) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslsession);
		}
	};
	/**
	 * Starts at the minimum so the first id handed out is Integer.MIN_VALUE + 1.
	 */
	private int requestCounter = Integer.MIN_VALUE;
	private String host = AppConfig.getServerHost();
	private int port = AppConfig.getHttpsPort();

	private Handler handler;
	/**
	 * Base timeout in milliseconds, multiplied by the request level in openConnection.
	 */
	private final int timeoutMillis = AppConfig.getHttpsTimeout();
	private ExecutorService executor;
	private HttpServer.HttpListener listener;


	/**
	 * Binding the handler to the main looper makes listener callbacks and retries run on the main
	 * thread. The pool, sized to the processor count but at least two threads, does the blocking
	 * I/O.
	 */
	HttpServer(HttpServer.HttpListener listener) {
		this.listener = listener;
		handler = new Handler(Looper.getMainLooper(), this);
		int processors = Math.max(2, Runtime.getRuntime().availableProcessors());
		executor = Executors.newFixedThreadPool(processors);
		// Replaces the process-wide default socket factory for every HttpsURLConnection, not just
		// this instance's, on each construction.
		trustAllHosts();
	}

	/**
	 * Runs on a pool thread. Posts relative_id=<id> as the body. On HTTP 200 it streams the reply
	 * into localFilePath and stores the file's absolute path in response, returning 104. Otherwise
	 * it returns 105 with the reason in error.
	 */
	private int processFileDownload(FileMessage fileMessage) {
		int result = 0;
		String path = fileMessage.path;
		long relativeId = fileMessage.relativeId;
		String localFilePath = fileMessage.localFilePath;
		AppLog.debug("HttpServer",
				(new StringBuilder())
						.append("processHttpMessage start ---------------------->\n        thread:")
						.append(Thread.currentThread().getId())
						.append("\n          code:")
						.append(fileMessage.requestId).append("\n          path:")
						.append(path).append("\n    relativeId:")
						.append(relativeId).append("\n localFilePath:")
						.append(localFilePath).toString());
		fileMessage.attemptCount++;
		HttpsURLConnection connection = null;

		try {
			byte[] postData = ("relative_id=" + relativeId)
					.getBytes("UTF-8");
			// Level 1 gives exactly the base timeout.
			connection = openConnection(path, 1);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Length",
					String.valueOf(postData.length));
			connection.connect();
			OutputStream e = connection.getOutputStream();
			e.write(postData);
			e.flush();
			e.close();
			int responseCode1 = connection.getResponseCode();
			AppLog.debug("HttpServer",
					(new StringBuilder()).append("http responseCode is:")
							.append(responseCode1).toString());
			if (200 == responseCode1) {
				InputStream inputStream = connection.getInputStream();
				File file = saveStreamToFile(inputStream, localFilePath);
				inputStream.close();
				AppLog.debug("HttpServer",
						(new StringBuilder()).append("file is:")
								.append(file.getAbsolutePath()).toString());
				fileMessage.response = file.getAbsolutePath();
				result = 1;
			} else {
				fileMessage.error = new HttpException(
						(new StringBuilder())
								.append("http response code is:")
								.append(responseCode1).toString());
			}
		} catch (Exception ex) {
			AppLog.debugWithThrowable("HttpServer", "got exception", ex);
			fileMessage.error = ex;
		} finally {
			// Runs after success and failure alike, so the connection is released either way.
			if (connection != null) {
				connection.disconnect();
			}

		}

		AppLog.debug("HttpServer",
				(new StringBuilder())
						.append("processHttpMessage end <----------------------, code:")
						.append(fileMessage.requestId).toString());
		return result != 0 ? 104 : 105;
	}

	/**
	 * Runs on a pool thread and sends message as a UTF-8 JSON body. Only HTTP 200 counts as
	 * success: the reply text goes into response and the method returns 101. Any other status
	 * becomes an HttpException and any thrown exception is kept as it is, both in error, and the
	 * method returns 102 so handleMessage can decide whether to retry.
	 */
	private int processJsonPost(HttpMessage httpMessage) {
		int result = 0;
		String mPath = httpMessage.path;
		String postText = httpMessage.message;
		int mLevel = httpMessage.level;
		AppLog.debug("HttpServer",
				(new StringBuilder())
						.append("processHttpMessage start ---------------------->\n host:")
						.append(this.host).append("\n port:").append(this.port)
						.append("\n code:").append(httpMessage.requestId)
						.append("\n method:").append(httpMessage.method)
						.append("\n path:").append(mPath).append("\n level:")
						.append(mLevel).append("\n execute:")
						.append(httpMessage.attemptCount).append("\n limit:")
						.append(httpMessage.maxAttempts)
						.append("\n message:").append(postText)
						.toString());
		// Counted before sending, so the value checked in handleMessage already includes this
		// attempt.
		httpMessage.attemptCount++;
		HttpsURLConnection connection = null;

		try {
			// Content-Length uses the UTF-8 byte count, which exceeds the character count for
			// non-ASCII text.
			byte[] postData = postText.getBytes("UTF-8");
			connection = openConnection(mPath, mLevel);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Content-Length",
					String.valueOf(postData.length));
			connection.connect();
			OutputStream e = connection.getOutputStream();
			e.write(postData);
			e.flush();
			e.close();
			int responseCode = connection.getResponseCode();
			AppLog.debug("HttpServer",
					(new StringBuilder()).append("http responseCode is:")
							.append(responseCode).toString());
			if (200 == responseCode) {
				InputStream inputStream = connection.getInputStream();
				String responseMessage = readStreamToString(inputStream);
				inputStream.close();
				AppLog.debug("HttpServer",
						(new StringBuilder()).append("responseMessage is:")
								.append(responseMessage).toString());
				httpMessage.response = responseMessage;
				result = 1;
			} else {
				httpMessage.error = new HttpException(
						(new StringBuilder())
								.append("http response code is:")
								.append(responseCode).toString());
			}
		} catch (Exception ex) {
			AppLog.debug("HttpServer",
					(new StringBuilder()).append("httpsHost=")
							.append(this.host).append(", httpsPort=")
							.append(this.port).append(", ")
							.append(connection).toString());
			ex.printStackTrace();
			httpMessage.error = ex;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}

		}

		AppLog.debug("HttpServer",
				(new StringBuilder())
						.append("processHttpMessage end <----------------------, code:")
						.append(httpMessage.requestId).toString());
		return result != 0 ? 101 : 102;
	}

	/**
	 * Creates or truncates the file at absPath and copies the stream in 4 KB chunks. The file
	 * stream is closed in finally; the source stream is left for the caller to close.
	 */
	private static File saveStreamToFile(InputStream source, String absPath)
			throws IOException {
		File file = new File(absPath);
		BufferedOutputStream sink = new BufferedOutputStream(
				new FileOutputStream(file));

		try {
			byte[] e = new byte[4096];

			while (true) {
				int len = source.read(e);
				if (len == -1) {
					break;
				}

				sink.write(e, 0, len);
			}
		} finally {
			sink.close();
		}

		return file;
	}

	/**
	 * Collects all bytes first and decodes them once as UTF-8, so a multi-byte character split
	 * across two reads still decodes correctly.
	 */
	private static String readStreamToString(InputStream stream)
			throws IOException {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		while (true) {
			int len = stream.read(buffer);
			if (len == -1) {
				break;
			}

			sink.write(buffer, 0, len);
		}

		String text = new String(sink.toByteArray(), "UTF-8");
		sink.close();
		return text;
	}

	/**
	 * Levels below 1 are raised to 1, and both timeouts scale with the level. Example: with a
	 * 10000 ms base and level 4, as used for uploads, each limit is 40000 ms.
	 */
	private HttpsURLConnection openConnection(String path, int level)
			throws IOException {
		if (level < 1) {
			level = 1;
		}

		URL url = new URL("https", this.host, this.port, path);
		HttpsURLConnection connection = (HttpsURLConnection) url
				.openConnection();
		connection.setHostnameVerifier(allHostsVerifier);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// Timeouts grow with the request level
		connection.setConnectTimeout(this.timeoutMillis * level);
		connection.setReadTimeout(this.timeoutMillis * level);
		return connection;
	}

	/**
	 * Reads the field once so a release that nulls it cannot slip in between the check and the
	 * call; the same pattern is used in notifySuccess.
	 */
	private void notifyFailure(int requestId, int method, String message,
			Exception error) {
		HttpServer.HttpListener listener = this.listener;
		if (listener != null) {
			listener.onError(requestId, method, message, error);
		}

	}

	private void notifySuccess(int requestId, int method, String message,
			String response) {
		HttpServer.HttpListener listener = this.listener;
		if (listener != null) {
			listener.onSuccess(requestId, method, message, response);
		}

	}

	/**
	 * Runs on the main looper. Codes 100, 103 and 106 pass a queued request to the pool; the
	 * others are results posted back by dispatchTask. Every listed code is reported as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		switch (msg.what) {
		case 100:
			this.dispatchTask(this.executor, 100, (HttpMessage) msg.obj);
			result = true;
			break;
		case 101:
			HttpMessage map = (HttpMessage) msg.obj;
			this.notifySuccess(map.requestId, map.method, map.message,
					map.response);
			result = true;
			break;
		case 102:
			HttpMessage mgr = (HttpMessage) msg.obj;
			// Example: with maxAttempts 3, the third failed post leaves attemptCount at 3, which
			// is not below 3, so onError fires instead of a fourth try one second later.
			if (mgr.attemptCount < mgr.maxAttempts) {
				this.sendHttpDelayed(mgr, 1000L);
			} else {
				this.notifyFailure(mgr.requestId, mgr.method, mgr.message,
						mgr.error);
			}

			result = true;
			break;
		case 103:
			this.dispatchTask(this.executor, 103, (HttpMessage) msg.obj);
			result = true;
			break;
		case 104:
			FileMessage map2 = (FileMessage) msg.obj;
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			// The caller's params are copied, so adding code leaves the map passed to downloadFile
			// unchanged. The listener gets localFilePath as its message argument.
			map1.putAll(map2.params);
			map1.put("code", Integer.valueOf(1));
			String response = ServerMessage.toJson(map1);
			this.notifySuccess(map2.requestId, map2.method,
					map2.localFilePath, response);
			result = true;
			break;
		// A failed download is consumed here with no listener callback and no retry.
		case 105:
			result = true;
			break;
		case 106:
			this.dispatchTask(this.executor, 106, (HttpMessage) msg.obj);
			result = true;
			break;
		case 107:
			FileMessage uploadMessage = (FileMessage) msg.obj;
			HashMap<String, Object> map3 = new HashMap<String, Object>();
			// response is the string "1" or "0" set by processFileUpload. Uploads therefore always
			// report through onSuccess, and the caller reads the outcome from code.
			map3.put("code", uploadMessage.response);
			String uploadResponse = ServerMessage.toJson(map3);
			this.notifySuccess(uploadMessage.requestId, uploadMessage.method, uploadMessage.localFilePath,
					uploadResponse);
			result = true;
			break;
		case 108:
			result = true;
		}

		return result;
	}

	/**
	 * Callbacks arrive on the main thread. The arguments are, in order: the request id returned by
	 * sendRequest, uploadFile or downloadFile; the method number; the request message, or the
	 * local path for file transfers; and the reply text or the failure.
	 */
	public interface HttpListener {
		void onSuccess(int arg0, int arg1, String arg2, String arg3);

		void onError(int arg0, int arg1, String arg2, Exception arg3);
	}

	/**
	 * Signals an exchange that completed with an HTTP status other than 200; the message carries
	 * that status.
	 */
	public static class HttpException extends Exception {
		public HttpException() {
		}

		public HttpException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Like sendHttpDelayed and sendUploadDelayed, posts the request under its dispatch code so
	 * handleMessage passes it to the pool once the delay has passed.
	 */
	private void sendDownloadDelayed(FileMessage msg, long millis) {
		Message map = this.handler.obtainMessage(103, msg);
		this.handler.sendMessageDelayed(map, millis);
	}

	private void sendHttpDelayed(HttpMessage msg, long millis) {
		Message map = this.handler.obtainMessage(100, msg);
		this.handler.sendMessageDelayed(map, millis);
	}

	/**
	 * Copies until end of stream without closing either stream; the caller owns both.
	 */
	private static void copyStream(InputStream source, OutputStream sink)
			throws IOException {
		byte[] buffer = new byte[4096];

		while (true) {
			int length = source.read(buffer);
			if (length == -1) {
				return;
			}

			sink.write(buffer, 0, length);
		}
	}

	/**
	 * Runs the blocking request on the pool and posts the returned code back to the main-thread
	 * handler with the same message object. A code of 0, from an unknown type, or a handler
	 * cleared by release means nothing is posted.
	 */
	private void dispatchTask(ExecutorService executor, final int type,
			final HttpMessage httpMessage) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				int resultCode = 0;
				switch (type) {
				case 100:
					resultCode = HttpServer.this
							.processJsonPost(httpMessage);
					break;
				case 103:
					resultCode = HttpServer.this
							.processFileDownload((FileMessage) httpMessage);
					break;
				case 106:
					resultCode = HttpServer.this
							.processFileUpload((FileMessage) httpMessage);
				}

				Handler handler = HttpServer.this.handler;
				if (resultCode != 0 && handler != null) {
					Message msg = handler.obtainMessage(
							resultCode, httpMessage);
					msg.sendToTarget();
				}

			}
		});
	}

	/**
	 * Sends a multipart/form-data body: a file part named fup, then a relative_id field. Each part
	 * opens with the random boundary, and the body ends with the boundary followed by --. Level 4
	 * gives this call four times the base timeout. It always returns 107; the outcome travels in
	 * response as "1" for HTTP 200 and "0" for any other status or exception.
	 */
	private int processFileUpload(FileMessage fileMessage) {
		String path = fileMessage.path;
		long relativeId = fileMessage.relativeId;
		String localFilePath = fileMessage.localFilePath;
		File file = new File(localFilePath);
		AppLog.debug("HttpServer",
				(new StringBuilder())
						.append("processFileUpload start ---------------------->\n        thread:")
						.append(Thread.currentThread().getId())
						.append("\n          code:")
						.append(fileMessage.requestId).append("\n          path:")
						.append(path).append("\n    relativeId:")
						.append(relativeId).append("\n localFilePath:")
						.append(localFilePath).toString());
		// A random UUID makes it unlikely that the file bytes contain the boundary line.
		String BOUNDARY = UUID.randomUUID().toString();
		HttpsURLConnection connection = null;

		try {
			connection = this.openConnection(path, 4);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("connection", "keep-alive");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);
			connection.connect();
			DataOutputStream e = new DataOutputStream(
					connection.getOutputStream());
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("Content-Disposition: form-data; name=\"fup\";filename=\"")
					.append(file.getName()).append("\"");
			e.write(("--" + BOUNDARY + "\r\n" + strBuf.toString()
					+ "\r\nContent-Type: image/pjpeg; charset=UTF-8\r\n\r\n")
					.getBytes());
			InputStream responseCode = new FileInputStream(file);
			copyStream(responseCode, e);
			responseCode.close();
			// Ends the file part so the next boundary starts on its own line.
			e.write("\r\n".getBytes());
			String end_data = ("--" + BOUNDARY + "\r\n")
					+ "Content-Disposition: form-data; name=\"relative_id\"\r\n\r\n"
					+ relativeId + "\r\n";
			e.write(end_data.getBytes());
			byte[] end_data1 = ("--" + BOUNDARY + "--\r\n").getBytes();
			e.write(end_data1);
			e.flush();
			e.close();
			int responseCode1 = connection.getResponseCode();
			AppLog.debug("HttpServer",
					(new StringBuilder()).append("http responseCode is:")
							.append(responseCode1).toString());
			if (200 == responseCode1) {
				fileMessage.response = String.valueOf(1);
			} else {
				fileMessage.response = String.valueOf(0);
			}
		} catch (Exception ex) {
			AppLog.debugWithThrowable("HttpServer", "got exception", ex);
			fileMessage.response = String.valueOf(0);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}

		}

		AppLog.debug("HttpServer",
				(new StringBuilder())
						.append("processFileUpload end <----------------------, code:")
						.append(fileMessage.requestId).toString());
		return 107;
	}

	/**
	 * With null key and trust managers, the context uses the platform defaults, so certificates
	 * are checked against the system trust store. The resulting factory becomes the default for
	 * all HttpsURLConnections in the process. Failures are only logged.
	 */
	public static void trustAllHosts() {
		try {
			SSLContext e = SSLContext.getInstance("TLS");
			e.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(e.getSocketFactory());
		} catch (Exception ex) {
			AppLog.debugWithThrowable("HttpServer", "trustAllHosts()", ex);
		}

	}

	private void sendUploadDelayed(FileMessage msg, long millis) {
		Message map = this.handler.obtainMessage(106, msg);
		this.handler.sendMessageDelayed(map, millis);
	}

	/**
	 * Synchronized so concurrent callers never receive the same id. After MAX_VALUE has been
	 * handed out, the next call resets to MIN_VALUE and returns MIN_VALUE + 1, so the counter
	 * never overflows.
	 */
	private synchronized int nextRequestId() {
		if (this.requestCounter == Integer.MAX_VALUE) {
			this.requestCounter = Integer.MIN_VALUE;
		}

		return ++this.requestCounter;
	}

	/**
	 * Takes path, level and maxAttempts for the method from ServiceUrls and queues the post at
	 * once. The returned id is the one later passed to the listener.
	 */
	public int sendRequest(int method, String message) {
		int requestId = this.nextRequestId();
		HttpMessage msg = new HttpMessage();
		msg.requestId = requestId;
		msg.method = method;
		msg.path = ServiceUrls.getUrl(method);
		msg.level = ServiceUrls.getRetryCount(method);
		msg.message = message;
		msg.attemptCount = 0;
		msg.maxAttempts = ServiceUrls.getPriority(method);
		this.sendHttpDelayed(msg, 0L);
		return requestId;
	}

	/**
	 * Uploads are attempted once; the listener receives 169 as the method.
	 */
	public int uploadFile(long relativeId, String localFilePath) {
		AppLog.debug("HttpServer",
				(new StringBuilder()).append("uploadFile:")
						.append(relativeId).append("|").append(localFilePath)
						.toString());
		int requestId = this.nextRequestId();
		HttpServer.FileMessage fileMessage = new HttpServer.FileMessage();
		fileMessage.requestId = requestId;
		fileMessage.method = 169;
		fileMessage.path = "/sip_web_server/avatar/uploadAvatar";
		fileMessage.relativeId = relativeId;
		fileMessage.localFilePath = localFilePath;
		fileMessage.attemptCount = 0;
		fileMessage.maxAttempts = 1;
		this.sendUploadDelayed(fileMessage, 0L);
		return requestId;
	}

	/**
	 * params must not be null, because handleMessage copies it into the success reply with putAll.
	 * Downloads are attempted once, and the listener receives 170 as the method.
	 */
	public int downloadFile(long relativeId, String localFilePath,
			Map<String, Object> params) {
		AppLog.debug("HttpServer",
				(new StringBuilder()).append("downloadFile:")
						.append(relativeId).append("|").append(localFilePath)
						.toString());
		int requestId = this.nextRequestId();
		HttpServer.FileMessage fileMessage = new HttpServer.FileMessage();
		fileMessage.requestId = requestId;
		fileMessage.method = 170;
		fileMessage.path = "/sip_web_server/avatar/getAvatarById";
		fileMessage.relativeId = relativeId;
		fileMessage.localFilePath = localFilePath;
		fileMessage.params = params;
		fileMessage.attemptCount = 0;
		fileMessage.maxAttempts = 1;
		this.sendDownloadDelayed(fileMessage, 0L);
		return requestId;
	}

	/**
	 * Clearing the listener first means any result still delivered reaches no callback. Pending
	 * dispatch messages are removed so no new work starts. The pool is then interrupted and given
	 * up to one second. Only after that wait are result messages removed, which also drops results
	 * posted by tasks that finished during it.
	 */
	public void release() {
		this.listener = null;
		if (this.handler != null) {
			this.handler.removeMessages(100);
			this.handler.removeMessages(103);
			this.handler.removeMessages(106);
		}

		if (this.executor != null) {
			this.executor.shutdownNow();

			try {
				this.executor.awaitTermination(1000L, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignored) {
			}
		}

		this.executor = null;
		if (this.handler != null) {
			this.handler.removeMessages(101);
			this.handler.removeMessages(102);
			this.handler.removeMessages(104);
			this.handler.removeMessages(105);
			this.handler.removeMessages(107);
			this.handler.removeMessages(108);
		}

		this.handler = null;
	}

	/**
	 * Extends HttpMessage so it travels through the same handler and dispatchTask casts; params is
	 * used only by downloads.
	 */
	private static class FileMessage extends HttpServer.HttpMessage {
		String localFilePath;
		long relativeId;
		Map params;

		private FileMessage() {
		}
	}

	/**
	 * Mutable request state passed from the main thread to a pool thread and back. The worker
	 * fills response or error before the result message is posted.
	 */
	private static class HttpMessage {
		int requestId;
		int method;
		String path;
		int level;
		String message;
		int attemptCount;
		int maxAttempts;
		String response;
		Exception error;

		private HttpMessage() {
		}
	}
}
