/*
 * Downloads a URL into a file on a background thread and reports the result through a listener.
 * trustAllCertificates installs a TLS socket factory on HttpsURLConnection. Its trust manager
 * wraps the platform default manager built from a null KeyStore. trustAllHosts likewise forwards
 * every check to the default hostname verifier captured at class load. Each download streams the
 * response in 4 KiB chunks and returns 1 on success or -1 on any exception.
 */
package com.pelverel.nvideo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Http 文件下载
 * 
 * 系统提供了异步文件下载回调;
 */
public final class HttpDownloader {
	
	/** 系统默认主机名校验 */
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * 设置信任主机, 使用系统默认主机名校验
	 */
	public static HostnameVerifier trustAllHosts = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			// Forwards each check to the verifier captured when the class was loaded, so later
			// changes to the default do not affect it.
			return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
		}
	};
	
	/**
	 * 信任主机, 默认支持 HTTPS
	 */
	private static class TrustAllManager implements X509TrustManager {
		
		private final X509TrustManager delegate;
		
		TrustAllManager() throws GeneralSecurityException {
			// Initializing with a null KeyStore makes the factory use the platform default trust
			// store.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			X509TrustManager found = null;
			// Takes the first X509TrustManager the factory offers; without one, construction fails
			// and trustAllCertificates leaves the existing socket factory in place.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					found = (X509TrustManager) tm;
					break;
				}
			}
			if (found == null) {
				throw new KeyStoreException("No X509TrustManager available");
			}
			delegate = found;
		}
		
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Each check is delegated unchanged, so certificate decisions are those of the default
			// manager.
			delegate.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			delegate.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}
		
	}
	
	/**
	 * 使用系统默认证书校验
	 */
	public static void trustAllCertificates() {
		SSLContext sc;
        try {
            TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager() };
            sc = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered.
            sc.init(null, trustAllCerts, new SecureRandom());
            // Replaces the process-wide default, so every HttpsURLConnection opened afterwards
            // uses this context; any exception is only printed.
            HttpsURLConnection.setDefaultSSLSocketFactory( sc .getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }  
	}

	/**
	 * 异步回调接口
	 */
	public static interface DownloadListener { 
		
		/**
		 * 下载完回调
		 * @param success 是否成功
		 * @param pathname 下载文件路径
		 */
		void onDownloaded(int success, String pathname); 
	}

	/**
	 * 异步下载
	 * 
	 * @param url
	 *            地址
	 * @param file
	 *            接收对象
	 * @param listener
	 *            下载完回调
	 */
	public static void downloadAsync(final String url, final File file,
			final DownloadListener listener) {
		// A new thread is started per call, so the listener runs on that background thread, not
		// the caller's.
		new Thread(new Runnable() {
			public void run() {
				int result = -1;
				if (null != file) {
					result = download(url, file);
				}
				if (null != listener) {
					// With a null file, download is skipped and the listener gets -1 and a null
					// path.
					listener.onDownloaded(result, null != file ? file.getPath() : null);
				}
			}

		}).start();
	}
	
	/**
	 * 同步下载
	 * 
	 * @param url
	 *            地址
	 * @param file
	 *            接收对象
	 * @return 1 成功, -1 失败
	 */
	private static int download(String url, File file) {
		int result = -1;
		InputStream in = null;
		OutputStream out = null;
		try {
			// A missing path is first created with mkdirs, which also creates its parents, and
			// then deleted; this leaves the parent directories in place so FileOutputStream can
			// create the file.
			if (!file.exists()) {
				file.mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}
			URL imgUrl = new URL(url);
			URLConnection urlConnection = imgUrl.openConnection();

			urlConnection.connect();
			in = new BufferedInputStream(urlConnection.getInputStream());
			out = new BufferedOutputStream(new FileOutputStream(file));

			int bufferSize = 4 * 1024;
			byte[] buffer = new byte[bufferSize];
			int len = 0;
			// Copies until read returns -1, so a response with no body still yields an empty file
			// and result 1.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
				if(in != null){
					in.close();
				}
				if(out != null){
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 1 is set only after every write, flush and close succeeds; any earlier exception leaves
		// -1.
		return result;
	}
	
}
