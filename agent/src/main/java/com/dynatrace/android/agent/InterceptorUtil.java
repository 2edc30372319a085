package com.dynatrace.android.agent;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Provides utility to inject interceptors into DefaultHttpClient.
 */
@Deprecated
public class InterceptorUtil {


  /**
   * Adds (Request) Interceptor, which modifies outgoing http requests by adding a request tag.
   *
   * @param httpClient The HttpClient to which interceptor is attached.
   */
  public static void registerRequestTaggingInterceptor(DefaultHttpClient httpClient) {
    // add an interceptor that adds the tagging header to all executed requests
	  httpClient.addRequestInterceptor(new DynatraceHttpRequestInterceptor());
  }


}
