/*
 * Tags each OkHttp request with the agent's request-tag header and, when web request timing is
 * configured, times it as a web request segment under the thread's current action. A request that
 * already carries the header is passed on unchanged, so it is neither tagged nor timed a second
 * time.
 */
package com.dynatrace.android.callback;

import com.dynatrace.android.agent.ActionThreadLocal;
import com.dynatrace.android.agent.AdkSettings;
import com.dynatrace.android.agent.Core;
import com.dynatrace.android.agent.DTXActionImpl;
import com.dynatrace.android.agent.Dynatrace;
import com.dynatrace.android.agent.WebRequestSegment;
import com.dynatrace.android.agent.conf.Configuration;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Added to the app's OkHttp clients: gives each request the request-tag header and times it as a
 * web request, like the HttpURLConnection hooks do.
 */
final class OkHttpInterceptor implements Interceptor {

	@Override
	public Response intercept(Chain chain) throws IOException {
		final Request request = chain.request();
		if (!Dynatrace.getCaptureStatus() || request.header(Dynatrace.getRequestTagHeader()) != null) {
			return chain.proceed(request);
		}
		final DTXActionImpl parent = ActionThreadLocal.getCurrentAction();
		final String tag = Core.getRequestTag();
		final Configuration configuration = AdkSettings.getInstance().getConfiguration();
		// No segment is created when the configuration is missing or timing is off, but the
		// request is still tagged.
		final WebRequestSegment segment = configuration != null && configuration.webRequestTiming
				? new WebRequestSegment(request.url().toString(), parent == null ? 0 : parent.getTagId(), tag) : null;
		try {
			final Response response = chain.proceed(request.newBuilder().header(Dynatrace.getRequestTagHeader(), tag).build());
			if (segment != null) {
				segment.finish(response.code(), response.message());
			}
			return response;
		} catch (IOException e) {
			if (segment != null) {
				segment.finish(-1, e.toString());
			}
			throw e;
		}
	}
}
