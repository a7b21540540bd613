/*
 * Sends HTTP GET or POST requests with form-encoded parameters and returns the response body as a
 * string, or null on any failure. invokeRpc retries doInvokeRpc, which builds the URL through
 * buildUrl and buildRequest (query string for GET), applies shared timeouts and headers,
 * optionally adds nonce, timestamp and signature headers, writes the POST body, and reads a 2xx
 * body. Every header must be set before the response code is requested or the output stream is
 * opened, because either one connects and locks the request. Each failure collapses to null, which
 * the retry loop treats as a reason to wait and try again.
 */
package com.taobao.locallife.joybaselib.httpconnector;

import com.taobao.locallife.joybaselib.utils.FileManager;
import com.taobao.locallife.joybaselib.utils.JoyPrint;
import com.taobao.locallife.joybaselib.utils.PushSignature;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.CharBuffer;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.NameValuePair;

public class RpcHelper {
	/**
	 * Default attempt count used by the shorter invokeRpc overloads.
	 */
	public static final int RETRY_LIMIT = 5;
	private static final String USER_AGENT = "Joylab Rpchelper";
	private static final String TAG = "RpcHelper";
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Both timeouts are in milliseconds: 15 000 to connect and 20 000 for each blocking read.
	 */
	private static final int CONNECTION_TIME_OUT = 1000 * 15;
	private static final int READ_TIME_OUT = 1000 * 20;

	/**
	 * Delegates every check to the platform's default HostnameVerifier, so it accepts exactly the
	 * hosts the default accepts.
	 */
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * 与服务端进行通讯的入口
	 * 
	 * @param rpcUrl
	 *            ,服务端URL
	 * @param paramList
	 *            参数
	 * @param isPost
	 *            是否为post方法请求
	 * @param retryTimes
	 *            尝试联网次数
	 * @param needSig
	 *            是否进行签名
	 * @return 服务器返回的数据
	 */
	public static String invokeRpc(String rpcUrl,
			List<NameValuePair> paramList, boolean isPost, int retryTimes, boolean needSig) {

		// Stops at the first non-null body. If retryTimes is 0 or negative, no request is made and
		// null is returned. With 5 attempts that all fail, there are 5 requests and 5 two-second
		// pauses, including one after the last attempt.
		String result = null;
		for (int i = 0; i < retryTimes; i++) {
			result = doInvokeRpc(rpcUrl, paramList, isPost, needSig);
			if (result != null) {
				break;
			} else {
				try {
					TimeUnit.MILLISECONDS.sleep(2000);
				} catch (InterruptedException e) {
					// The interrupt is only printed and the loop keeps retrying; the thread's
					// interrupt status stays cleared.
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Unsigned variant.
	 */
	public static String invokeRpc(String rpcUrl,
			List<NameValuePair> paramList, boolean isPost, int retryTimes) {
		return invokeRpc(rpcUrl, paramList, isPost, retryTimes, false);
	}

	/**
	 * Unsigned, with RETRY_LIMIT (5) attempts.
	 */
	public static String invokeRpc(String rpcUrl,
			List<NameValuePair> paramList, boolean isPost) {
		return invokeRpc(rpcUrl, paramList, isPost, RETRY_LIMIT);
	}

	/**
	 * Unsigned GET with 5 attempts.
	 */
	public static String invokeRpc(String rpcUrl, List<NameValuePair> paramList) {
		return invokeRpc(rpcUrl, paramList, false);
	}

	/**
	 * 检查网络连接通畅性
	 * 
	 * @param rpcUrl
	 *            ,服务端URL
	 * @return 服务端返回2xx状态码时为true
	 */
	public static boolean isRpcAvailable(String rpcUrl) {
		// Only the status code is checked and the body is never read. Redirects are followed, so
		// the final status decides. Any exception, such as a bad URL or a timeout, yields false.
		boolean result = false;
		InputStreamReader isr = null;
		try {
			URL url = new URL(rpcUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			setCommonSettings(urlConnection);
			int statusCode = urlConnection.getResponseCode();
			if (statusCode < 200 || statusCode >= 300) {
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		} finally {
			FileManager.closeFd(isr);
		}
		return true;
	}

	/**
	 * 包含联网界面的request处理层
	 * 
	 * @param rpcUrl
	 *            ,请求的URL
	 * @param paramList
	 *            ,参数
	 * @param isPost
	 *            ,是否为POST
	 * @param needSig
	 *            ,是否进行签名
	 * @return 服务器返回的数据，如果失败，则返回null
	 */
	private static String doInvokeRpc(String rpcUrl,
			List<NameValuePair> paramList, boolean isPost, boolean needSig) {

		String result = null;
		InputStreamReader isr = null;
		try {
			URL url = null;
			if (isPost) {
				url = new URL(rpcUrl);
			} else {
				url = buildUrl(rpcUrl, paramList);
			}
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// Must be set before connecting; with it false, the request stays a GET.
			urlConnection.setDoOutput(isPost);
			setCommonSettings(urlConnection);
			// The signature headers go on before setPostSettings opens the output stream, which
			// connects and freezes the headers.
			if (needSig) {
				setSignature(urlConnection, paramList, isPost, rpcUrl);
			}
			if (isPost) {
				setPostSettings(urlConnection, paramList);
			}
			CharBuffer cb = CharBuffer.allocate(BUFFER_SIZE);
			// Sends the request if it has not been sent yet, and blocks for up to the connect and
			// read timeouts.
			int statusCode = urlConnection.getResponseCode();
			if (200 <= statusCode && statusCode <= 299) {
				// On a 2xx status the input stream normally opens; the error stream is a fallback
				// if it throws FileNotFoundException.
				try {
					isr = new InputStreamReader(new BufferedInputStream(
							urlConnection.getInputStream()));
				} catch (FileNotFoundException e) {
					isr = new InputStreamReader(new BufferedInputStream(
							urlConnection.getErrorStream()));
				}
				StringBuilder sb = new StringBuilder();
				// Reads up to 1024 chars per pass, flips the buffer to append what was read, then
				// clears it for the next pass; read returns -1 at end of stream, which ends the
				// loop.
				while (isr.read(cb) > 0) {
					cb.flip();
					sb.append(cb.toString());
					cb.clear();
				}
				result = sb.toString();
				// The full body is logged at error level even on success.
				printError(result);
			} else {
				// Non-2xx statuses leave result null, so invokeRpc retries.
				printError("the status code is " + statusCode);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		} finally {
			FileManager.closeFd(isr);
		}
		return result;
	}

	private static void setSignature(HttpURLConnection urlConnection,
			List<NameValuePair> paramList, boolean isPost, String url) {
		SecureRandom random = new SecureRandom();
		// 64 random bits printed in hex, with leading zeros dropped, so the nonce is at most 16
		// characters.
		String nonce = new BigInteger(64, random).toString(16);
		// Unix time in seconds, not milliseconds.
		String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);

		urlConnection.addRequestProperty("joyapi-nonce", nonce);
		urlConnection.addRequestProperty("joyapi-ts", timeStamp);

		// Signs the base rpcUrl without the query string, plus the raw parameter list, so GET and
		// POST sign the same inputs apart from the method.
		String sig = PushSignature.getInstance().calcSignature(
				isPost ? "POST" : "GET", timeStamp, nonce, url, paramList);
		urlConnection.addRequestProperty("joyapi-signature", sig);
	}

	private static void setCommonSettings(HttpURLConnection urlConnection) {
		// Asks for the connection to close after each response instead of being kept alive.
		urlConnection.setRequestProperty("connection", "close");
		urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);
		urlConnection.setReadTimeout(READ_TIME_OUT);
		urlConnection.setInstanceFollowRedirects(true);
		urlConnection.setRequestProperty("User-agent", USER_AGENT);
	}

	private static void setPostSettings(HttpURLConnection urlConnection,
			List<NameValuePair> paramList) throws IOException {
		urlConnection.setUseCaches(false);
		// The method must be set before getOutputStream, which connects.
		urlConnection.setRequestMethod("POST");
		String postContent = buildRequest(paramList);
		DataOutputStream out = new DataOutputStream(
				urlConnection.getOutputStream());
		// writeBytes emits only the low byte of each char; the values are URL-encoded to ASCII,
		// but the names are appended unencoded.
		out.writeBytes(postContent);
		out.flush();
		out.close();
	}

	private static String buildRequest(List<NameValuePair> paramList)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// Pairs with a null name or value are dropped. For example, [a=1, b="x y", c=null] becomes
		// "a=1&b=x+y&", and the trailing & is then removed.
		for (NameValuePair nvp : paramList) {
			if (nvp.getName() == null || nvp.getValue() == null) {
				continue;
			}
			sb.append(nvp.getName());
			sb.append("=");
			sb.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
			sb.append("&");
		}
		// drop the trailing "&"
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		printDebug(sb.toString());

		return sb.toString();
	}

	private static URL buildUrl(String url, List<NameValuePair> paramList)
			throws MalformedURLException, UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append("?");
		sb.append(buildRequest(paramList));

		printDebug(sb.toString());

		return new URL(sb.toString());
	}

	/**
	 * Both helpers log under TAG through JoyPrint.
	 */
	private static void printError(String str) {
		JoyPrint.e(TAG, str);
	}

	private static void printDebug(String str) {
		JoyPrint.d(TAG, str);
	}

}
