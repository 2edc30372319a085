package stubs.beacon;

import java.util.Map;

/**
 * Turns the body of one beacon request into a {@link Beacon}. The server asks its decoders in
 * order and uses the first that accepts the request.
 */
public interface BeaconDecoder {

	/**
	 * @param query       the request's query parameters
	 * @param contentType the request's Content-Type header (may be null)
	 */
	boolean accepts(Map<String, String> query, String contentType);

	Beacon decode(Map<String, String> query, byte[] body) throws Exception;
}
