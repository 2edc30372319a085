package com.dynatrace.android.agent;

import com.dynatrace.android.agent.util.Utility;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * Intercepts an HttpRequest and adds a special header to it, which contains
 * the request tag value to be used with the web server agent.
 */
@Deprecated
class DynatraceHttpRequestInterceptor implements HttpRequestInterceptor {
	private static final String LOGTAG = Global.LOG_PREFIX
			+ DynatraceHttpRequestInterceptor.class.getSimpleName();


	@Override
	public void process(HttpRequest httpRequest, HttpContext httpContext)
			throws HttpException, IOException {
		String newTag = Core.getRequestTag();

		httpRequest.setHeader(Dynatrace.getRequestTagHeader(), newTag);

		try {
			RequestWrapper reqWrapper = (RequestWrapper) httpRequest;
			HttpRequest origReq = reqWrapper.getOriginal();
			origReq.setHeader(Dynatrace.getRequestTagHeader(), newTag);
		} catch (Exception e) {
			if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, e.toString(), e);
			}
		}
	}
}
