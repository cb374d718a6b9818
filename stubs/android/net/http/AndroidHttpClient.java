/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from the Android platform (removed
 * in API 23). A small replacement over Apache httpclient 4.5 with only what this project calls:
 * newInstance(String), getParams() (the connection and socket timeouts set there with
 * HttpConnectionParams apply to every request) and the methods of HttpClient. Plain http only.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient implements HttpClient {

	/**
	 * Starts empty, so unless a caller sets them through HttpConnectionParams, both timeouts read
	 * as 0 in withTimeouts, which httpclient takes as no limit. The platform's newInstance preset
	 * 60-second connection and socket timeouts.
	 */
	private final HttpParams params = new BasicHttpParams();
	private final CloseableHttpClient delegate;

	private AndroidHttpClient(String userAgent) {
		// Only the plain socket factory: httpclient's TLS factory needs hostname verifier classes
		// that the Android jar also defines, in older forms.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		// This client follows redirects as httpclient does by default and runs on any thread. The
		// platform client handed redirects back to the caller and threw when a request was made on
		// the main thread.
		delegate = HttpClients.custom()
				.setConnectionManager(new PoolingHttpClientConnectionManager(registry))
				.setUserAgent(userAgent)
				.build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	@Override
	public HttpParams getParams() {
		return params;
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return execute(request, (HttpContext) null);
	}

	/**
	 * The response's body is read into memory before it is returned, so the connection goes back
	 * to the pool even when the caller never reads or closes the body.
	 */
	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return buffered(delegate.execute(request, withTimeouts(context)));
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
		return execute(target, request, (HttpContext) null);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		return buffered(delegate.execute(target, request, withTimeouts(context)));
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
		return execute(request, responseHandler, null);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
		return delegate.execute(request, responseHandler, withTimeouts(context));
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
		return execute(target, request, responseHandler, null);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
		return delegate.execute(target, request, responseHandler, withTimeouts(context));
	}

	private HttpClientContext withTimeouts(HttpContext context) {
		HttpClientContext clientContext = HttpClientContext.adapt(context != null ? context : new BasicHttpContext());
		clientContext.setRequestConfig(RequestConfig.custom()
				.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
				.setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
				.build());
		return clientContext;
	}

	private static HttpResponse buffered(CloseableHttpResponse response) throws IOException {
		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				response.setEntity(new BufferedHttpEntity(entity));
			}
		} finally {
			response.close();
		}
		return response;
	}
}
