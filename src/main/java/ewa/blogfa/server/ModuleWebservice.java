/*
 * Configured through chained setters that each store one field and return the same object, then
 * run with read(). url, arguments and listener must be set, and cacheDir when caching is on.
 * read() builds the form body, derives the cache file from URL and body, and then either answers
 * from that file or starts one worker thread that posts, saves the answer and reports it. Failures
 * reach the listener as negative codes, not as exceptions.
 */
package ewa.blogfa.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * POSTs form arguments to a URL and hands the answer to a listener. With the cache enabled, an
 * answer younger than cacheExpireTime seconds is read from cacheDir on the calling thread;
 * otherwise the request runs, and the listener is called, on a new thread.
 */
public class ModuleWebservice {

	/**
	 * Network answers and failures arrive on the worker thread, and cached answers on the caller's
	 * thread, so a listener must not assume it runs on the main thread.
	 */
	public interface Listener {
		void onDataReceive(String data);

		/**
		 * -1 is a protocol error such as a redirect loop, -2 an I/O error, and -3 anything else,
		 * such as a URL that is not http.
		 */
		void onFail(int failCode);
	}

	private String url;
	private List<NameValuePair> arguments;
	private Listener listener;
	private String cacheDir;
	private boolean enableCache;
	private int cacheExpireTime;
	private int connectionTimeout;
	private int socketTimeout;

	public ModuleWebservice url(String url) {
		this.url = url;
		return this;
	}

	public ModuleWebservice inputArguments(List<NameValuePair> arguments) {
		this.arguments = arguments;
		return this;
	}

	public ModuleWebservice listener(Listener listener) {
		this.listener = listener;
		return this;
	}

	public ModuleWebservice cacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
		return this;
	}

	public ModuleWebservice enableCache(boolean enableCache) {
		this.enableCache = enableCache;
		return this;
	}

	/** In seconds. */
	public ModuleWebservice cacheExpireTime(int cacheExpireTime) {
		this.cacheExpireTime = cacheExpireTime;
		return this;
	}

	/** In milliseconds. */
	public ModuleWebservice connectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	/** In milliseconds. */
	public ModuleWebservice socketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
		return this;
	}

	public void read() {
		final StringBuilder body = new StringBuilder();
		final File cache;
		try {
			// Each pair is URL-encoded as UTF-8 and joined with '&'. For example, name "a b" and x
			// "1" give "name=a+b&x=1", and an empty list posts an empty body.
			for (NameValuePair pair : arguments) {
				body.append(body.length() == 0 ? "" : "&")
						.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			// One file per URL and arguments
			cache = enableCache ? new File(cacheDir, "webservice_"
					+ Integer.toHexString((url + "?" + body).hashCode())) : null;
			// 1000L keeps the product a long; in int, an expiry of 2,200,000 s times 1000 would
			// overflow. With 3600 s the limit is 3,600,000 ms, so a file written 10 minutes ago
			// (600,000 ms) is used. A missing file has lastModified 0, so its age is huge and the
			// request goes to the network. Left at 0, the expiry makes any cached answer count as
			// expired at once.
			if (cache != null && System.currentTimeMillis() - cache.lastModified()
					< cacheExpireTime * 1000L) {
				// On a read error here, the catch below reports -2.
				listener.onDataReceive(readAll(new FileInputStream(cache)));
				return;
			}
		} catch (IOException e) {
			listener.onFail(-2);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String data;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(connectionTimeout);
					connection.setReadTimeout(socketTimeout);
					// With setDoOutput set, getOutputStream connects and sends the body; the UTF-8
					// bytes match the charset in the header.
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					data = readAll(connection.getInputStream());
					connection.disconnect();
					// Writing after a full read resets the file's modified time, so expiry counts
					// from the last network answer. If the write fails, -2 is reported and the
					// received data is dropped.
					if (cache != null) {
						FileOutputStream file = new FileOutputStream(cache);
						try {
							file.write(data.getBytes("UTF-8"));
						} finally {
							file.close();
						}
					}
				} catch (ProtocolException e) {
					listener.onFail(-1);
					return;
				} catch (IOException e) {
					listener.onFail(-2);
					return;
				} catch (Exception e) {
					listener.onFail(-3);
					return;
				}
				// This call is outside the try, so an exception thrown by the listener is not also
				// reported through onFail.
				listener.onDataReceive(data);
			}
		}).start();
	}

	/**
	 * Reads until end of stream, then decodes the bytes as UTF-8. The stream is closed even when a
	 * read fails, and the whole answer is held in memory.
	 */
	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
