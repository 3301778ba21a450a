package com.nornero.deiduit.utils;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the parameters to the game server as a form and reads its answer as JSON. A server that
 * can't be reached surfaces as a ClientProtocolException, a timeout as one of the timeout
 * exceptions, so the callers show their connection error.
 */
public class JSONParser {

	private static final int TIMEOUT_MS = 15000;

	/**
	 * TLS over the plain socket through the platform's default SSL socket factory, which checks the
	 * server's certificate against the trusted authorities; the host name is checked as HTTPS does.
	 * HttpClient's own SSLConnectionSocketFactory can't load beside the platform's older
	 * org.apache.http classes.
	 */
	private static final ConnectionSocketFactory TLS = new PlainConnectionSocketFactory() {
		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host.getHostName(), remoteAddress.getPort(), true);
			SSLParameters parameters = tls.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(parameters);
			tls.startHandshake();
			return tls;
		}
	};

	/** Returns null when the answer is not a JSON object. */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		try {
			return new JSONObject(request(url, method, params));
		} catch (JSONException e) {
			Log.e("JSONParser", "Not a JSON object from " + url, e);
			return null;
		}
	}

	/** Returns null when the answer is not a JSON array. */
	public JSONArray makeHttpRequestForArray(String url, String method, List<NameValuePair> params) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		try {
			return new JSONArray(request(url, method, params));
		} catch (JSONException e) {
			Log.e("JSONParser", "Not a JSON array from " + url, e);
			return null;
		}
	}

	/** Returns null when the answer is not a number. */
	public Long makeHttpRequestForLong(String url, String method, List<NameValuePair> params) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		try {
			return Long.valueOf(request(url, method, params).trim());
		} catch (NumberFormatException e) {
			Log.e("JSONParser", "Not a number from " + url, e);
			return null;
		}
	}

	/** True only when the answer is the word true. */
	public boolean makeHttpRequestForBoolean(String url, String method, List<NameValuePair> params) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		return Boolean.parseBoolean(request(url, method, params).trim());
	}

	private String request(String url, String method, List<NameValuePair> params) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		HttpRequestBase request;
		if ("POST".equals(method)) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request = post;
		} else {
			request = new HttpGet(params.isEmpty() ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8"));
		}
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
		request.setConfig(config);
		// The game server is reached over HTTPS; a local one, such as the stand-in, over plain HTTP.
		BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", TLS).build());
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager).build();
				CloseableHttpResponse response = client.execute(request)) {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (SocketTimeoutException | ConnectTimeoutException | ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw new ClientProtocolException("No answer from " + url, e);
		}
	}
}
