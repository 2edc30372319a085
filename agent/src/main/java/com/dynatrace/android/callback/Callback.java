package com.dynatrace.android.callback;

import android.app.Application;
import android.view.MenuItem;
import android.view.View;

import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.InterceptorUtil;
import com.dynatrace.android.agent.conf.ConfigurationFactory;
import com.dynatrace.android.agent.util.Utility;
import com.dynatrace.android.callback.CallbackCore.ListenerActionType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class provides the hook methods for callback instrumentation,
 * while it uses {@link CallbackCore} as a class that will receive the inputs from
 * callback in order to process them.
 * 
 */
public final class Callback {

	private static final String LOGTAG = "caa-aCallback"; //$NON-NLS-1$

	/**
	 * Only static hook methods are offered, so no instances are created.
	 */
	private Callback() {
	}

	/**
	 * Starts the callback core with the configuration from ConfigurationFactory. Tracking relies
	 * on this having run.
	 */
	public static void onCreate(final Application a) {
		CallbackCore.init(a, ConfigurationFactory.getConfiguration());
	}

	/**
	 * Callback method for HttpURLConnection. Creates a connection object and
	 * places it in the collection, without any state.
	 * 
	 * @param connection
	 */
	public static void newInstance(final HttpURLConnection connection) {
		CallbackCore.addConnection(connection, false);
	}

	/**
	 * Callback method for the constructor of Apache's DefaultHttpClient: its requests get the
	 * request tag.
	 */
	public static void newInstance(final DefaultHttpClient httpClient) {
		InterceptorUtil.registerRequestTaggingInterceptor(httpClient);
	}

	/**
	 * Callback method for the constructor of OkHttpClient.Builder: the clients it builds tag and
	 * time their requests.
	 */
	public static void newInstance(final OkHttpClient.Builder builder) {
		for (Interceptor interceptor : builder.interceptors()) {
			if (interceptor instanceof OkHttpInterceptor) {
				return;
			}
		}
		builder.addInterceptor(new OkHttpInterceptor());
	}

	/**
	 * Callback method for URLConnection, cast to HttpURLConnection. Creates a
	 * connection object and places it in the collection, without any state.
	 * 
	 * @param connection
	 */
	public static void openConnection(final URLConnection connection) {
		// Only HTTP connections are tracked. Other URLConnection types are ignored.
		final boolean isHttpConnection = connection instanceof HttpURLConnection;
		if (isHttpConnection) {
			CallbackCore.addConnection((HttpURLConnection)connection, true);
		}

	}

	/**
	 * Callback method for getInputStream(), cast to HttpURLConnection.
	 * 
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	public static InputStream getInputStream(final URLConnection connection) throws Exception {
		// Non-HTTP connections bypass tracking and just delegate to the underlying call.
		if (connection instanceof HttpURLConnection) {
			return getInputStream((HttpURLConnection)connection);
		} else {
			return connection.getInputStream();
		}
	}

	/**
	 * Callback method for getInputStream(), cast to HttpURLConnection.<br />
	 * This makes use of the callback method Pre- and Post methods that in turn
	 * update the Connection collection (in CallbackCore) and track the state of the
	 * connection.
	 * 
	 * @param connection
	 * @throws Exception
	 */
	public static InputStream getInputStream(final HttpURLConnection connection) throws Exception {
		InputStream result = null;
		// Every tracked call starts in PRE_EXEC with a response code of 0. Later steps overwrite
		// the state and code in place on this same object.
		final ConnStateParms parm = new ConnStateParms(connection, CbConstants.WrMethod.getInputStream,
				CbConstants.WrStates.PRE_EXEC, 0);
		try {
			updateConnection(parm);
			result = connection.getInputStream();

			getRespCodeFromConn(connection, parm);
			parm.state = CbConstants.WrStates.POST_EXEC_OK;
			updateConnection(parm);
		} catch (Exception e) {
			parm.reason = e.toString();
			// The reason is recorded before rethrowing, so the update in the finally block carries
			// the failure text. The app still gets the original exception unchanged.
			throw e;
		} finally {
			// The finally block also runs when the stream call threw, so the response code and
			// message are read again here. This way the failure update carries whatever the
			// connection can still report.
			getRespCodeFromConn(connection, parm);
			parm.state = CbConstants.WrStates.POST_EXEC_ERR;
			updateConnection(parm);
		}
		return result;
	}

	/**
	 * Callback method for getOutputStream(), cast to HttpURLConnection.
	 * 
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	public static OutputStream getOutputStream(final URLConnection connection) throws Exception {
		// Non-HTTP connections bypass tracking and just delegate to the underlying call.
		if (connection instanceof HttpURLConnection) {
			final HttpURLConnection httpConnection = (HttpURLConnection)connection;
			return getOutputStream(httpConnection);
		} else {
			return connection.getOutputStream();
		}

	}

	/**
	 * Callback method for getOutputStream(), cast to HttpURLConnection.<br />
	 * This makes use of the callback method Pre- and Post methods that in turn
	 * update the Connection collection (in CallbackCore) and track the state of the
	 * connection.
	 * 
	 * @param connection
	 * @throws Exception
	 */
	public static OutputStream getOutputStream(final HttpURLConnection connection) throws Exception {
		OutputStream result = null;
		final ConnStateParms parm = new ConnStateParms(connection, CbConstants.WrMethod.getOutputStream,
				CbConstants.WrStates.PRE_EXEC, 0);
		try {
			// The stream is not tracked for response codes, unlike getInputStream, so no response
			// code is read here.
			updateConnection(parm);
			result = connection.getOutputStream();

			parm.state = CbConstants.WrStates.POST_EXEC_OK;
			updateConnection(parm);
		} catch (Exception e) {
			parm.reason = e.toString();
			throw e;
		} finally {
			parm.state = CbConstants.WrStates.POST_EXEC_ERR;
			updateConnection(parm);
		}
		return result;
	}

	/**
	 * Callback method for HttpURLConnection's getResponseCode() method.<br />
	 * This makes use of the callback method Pre- and Post methods that in turn
	 * update the Connection collection (in CallbackCore) and track the state of the
	 * connection.
	 * 
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	public static int getResponseCode(final HttpURLConnection connection) throws Exception {
		// -1 marks "no response code obtained" and is what the finally block records if the call
		// fails.
		int rc = -1;
		final ConnStateParms parm = new ConnStateParms(connection, CbConstants.WrMethod.getResponseCode,
				CbConstants.WrStates.PRE_EXEC, 0);
		try {
			updateConnection(parm);
			rc = connection.getResponseCode();

			getRespCodeFromConn(connection, parm);
			parm.state = CbConstants.WrStates.POST_EXEC_OK;
			updateConnection(parm);
		} catch (Exception e) {
			parm.reason = e.toString();
			throw e;
		} finally {
			// rc keeps its starting value of -1 when connection.getResponseCode() threw, so the
			// failure update reports -1 rather than a stale code.
			parm.respCode = rc;
			parm.state = CbConstants.WrStates.POST_EXEC_ERR;
			updateConnection(parm);
		}
		return rc;
	}

	/**
	 * A call on a connection that the tracking wraps.
	 */
	private interface ConnCall<T> {
		T call() throws Exception;
	}

	/**
	 * Tracks a call the same way as {@link #getResponseCode(HttpURLConnection)}: PRE_EXEC before,
	 * POST_EXEC_OK with the response code after it returned, POST_EXEC_ERR in any case. Calls that
	 * only open or write the connection (connect, getOutputStream) read no response code, since
	 * that would send the request. Non-HTTP connections are not tracked.
	 */
	private static <T> T track(final URLConnection connection, final CbConstants.WrMethod method,
			final ConnCall<T> call) throws Exception {
		if (!(connection instanceof HttpURLConnection)) {
			return call.call();
		}
		final HttpURLConnection httpConnection = (HttpURLConnection) connection;
		final boolean readsResponse = method != CbConstants.WrMethod.connect;
		final ConnStateParms parm = new ConnStateParms(httpConnection, method, CbConstants.WrStates.PRE_EXEC, 0);
		try {
			updateConnection(parm);
			final T result = call.call();
			if (readsResponse) {
				getRespCodeFromConn(httpConnection, parm);
			}
			parm.state = CbConstants.WrStates.POST_EXEC_OK;
			updateConnection(parm);
			return result;
		} catch (Exception e) {
			parm.reason = e.toString();
			throw e;
		} finally {
			if (readsResponse) {
				getRespCodeFromConn(httpConnection, parm);
			}
			parm.state = CbConstants.WrStates.POST_EXEC_ERR;
			updateConnection(parm);
		}
	}

	/**
	 * Callback method for connect(), cast to HttpURLConnection.
	 */
	public static void connect(final HttpURLConnection connection) throws Exception {
		connect((URLConnection) connection);
	}

	/**
	 * Callback method for URLConnection's connect().
	 */
	public static void connect(final URLConnection connection) throws Exception {
		track(connection, CbConstants.WrMethod.connect, () -> {
			connection.connect();
			return null;
		});
	}

	public static String getResponseMessage(final HttpURLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getResponseMessage, connection::getResponseMessage);
	}

	public static InputStream getErrorStream(final HttpURLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getErrorStream, connection::getErrorStream);
	}

	public static int getContentLength(final URLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getContentLength, connection::getContentLength);
	}

	public static long getContentLengthLong(final URLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getContentLength, connection::getContentLengthLong);
	}

	public static String getContentType(final URLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getContentType, connection::getContentType);
	}

	public static String getContentEncoding(final URLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getContentEncoding, connection::getContentEncoding);
	}

	public static long getExpiration(final URLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getExpiration, connection::getExpiration);
	}

	public static long getDate(final URLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getDate, connection::getDate);
	}

	public static long getLastModified(final URLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getLastModified, connection::getLastModified);
	}

	public static String getHeaderField(final URLConnection connection, final String name) throws Exception {
		return track(connection, CbConstants.WrMethod.getHeaderField, () -> connection.getHeaderField(name));
	}

	public static String getHeaderField(final URLConnection connection, final int n) throws Exception {
		return track(connection, CbConstants.WrMethod.getHeaderField, () -> connection.getHeaderField(n));
	}

	public static String getHeaderFieldKey(final URLConnection connection, final int n) throws Exception {
		return track(connection, CbConstants.WrMethod.getHeaderFieldKey, () -> connection.getHeaderFieldKey(n));
	}

	public static Map<String, List<String>> getHeaderFields(final URLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getHeaderFields, connection::getHeaderFields);
	}

	public static int getHeaderFieldInt(final URLConnection connection, final String name, final int defaultValue) throws Exception {
		return track(connection, CbConstants.WrMethod.getHeaderField, () -> connection.getHeaderFieldInt(name, defaultValue));
	}

	public static long getHeaderFieldLong(final URLConnection connection, final String name, final long defaultValue) throws Exception {
		return track(connection, CbConstants.WrMethod.getHeaderField, () -> connection.getHeaderFieldLong(name, defaultValue));
	}

	public static long getHeaderFieldDate(final URLConnection connection, final String name, final long defaultValue) throws Exception {
		return track(connection, CbConstants.WrMethod.getHeaderField, () -> connection.getHeaderFieldDate(name, defaultValue));
	}

	public static Object getContent(final URLConnection connection) throws Exception {
		return track(connection, CbConstants.WrMethod.getContent, connection::getContent);
	}

	public static Object getContent(final URLConnection connection, final Class[] classes) throws Exception {
		return track(connection, CbConstants.WrMethod.getContent, () -> connection.getContent(classes));
	}

	/**
	 * Utility to get the response code and reason/message and store them in
	 * the given parameters.
	 * 
	 * @param connection
	 * @param wrsp
	 * @return
	 */
	private static int getRespCodeFromConn(final HttpURLConnection connection, final ConnStateParms wrsp) {
		// Stays -1 when getResponseCode() throws. The caller's parameters then get -1 as well.
		int respCode = -1;
		try {
			respCode = connection.getResponseCode();
			wrsp.reason = connection.getResponseMessage();
		} catch (final Exception e) {
			// Only fill the reason from this exception when none is set yet. An exception text
			// already stored by the calling catch block is then kept.
			if (wrsp.reason == null) {
				wrsp.reason = e.getMessage();
			}
		}
		wrsp.respCode = respCode;
		return respCode;
	}

	/**
	 * This is the corresponding call to CallbackCore.updateConnection, that should
	 * be called from the callback methods to make sure we trap any errors that
	 * should not force the customer app to fail. Also writes a debug log message
	 * when debug is true.
	 * 
	 * @param parm
	 */
	private static void updateConnection(final ConnStateParms parm) {
		// Any exception from the tracking core is swallowed here, so monitoring can never make the
		// app's own network call fail. It is logged only when Global.DEBUG is on.
		try {
			CallbackCore.updateConnection(parm);
		} catch (final Exception e) {
			if (Global.DEBUG) {
				final String msg = parm.toString();
				Utility.zlogD(LOGTAG, msg, e);
			}
		}
	}

	/**
	 * Callback - called by instrumentation code in OnClickListener#onClick.
	 * 
	 * @param view
	 */
	public static void onClick_ENTER(final View view) {
		CallbackCore.onUserActionEnter(ListenerActionType.Clicked, view);
	}

	/**
	 * Callback - called by instrumentation code in OnClickListener#onClick.
	 */
	public static void onClick_EXIT() {
		// Each _EXIT callback closes the action opened by the matching _ENTER with the same
		// ListenerActionType.
		CallbackCore.onUserActionExit(ListenerActionType.Clicked);
	}

	/**
	 * Callback - called by instrumentation code in OnItemClickListener#onItemClick;
	 * 
	 * @param view
	 * @param position
	 */
	public static void onItemClick_ENTER(final View view, final int position) {
		CallbackCore.onUserActionEnter(ListenerActionType.ItemClicked, view);
	}

	/**
	 * Callback - called by instrumentation code in OnItemClickListener#onItemClick
	 * on completion of code execution.
	 */
	public static void onItemClick_EXIT() {
		CallbackCore.onUserActionExit(ListenerActionType.ItemClicked);
	}

	/**
	 * Callback - called by instrumentation code in non-generated
	 * OnPageChangeListener#onPageSelected();
	 * 
	 * @param position
	 */
	public static void onPageSelected_ENTER(final int position) {
		// No view is available for a page selection, so the action is started without a view
		// argument.
		CallbackCore.onUserActionEnter(ListenerActionType.PageSelected);
	}

	/**
	 * Callback - called by instrumentation code in non-generated
	 * OnPageChangeListener#onPageSelected() on method exit.
	 */
	public static void onPageSelected_EXIT() {
		CallbackCore.onUserActionExit(ListenerActionType.PageSelected);
	}

	/**
	 * Callback - called by instrumentation code in non-generated
	 * OnItemSelectedListener#onItemSelected();
	 * 
	 * @param view
	 * @param position
	 */
	public static void onItemSelected_ENTER(final View view, final int position) {
		CallbackCore.onUserActionEnter(ListenerActionType.ItemSelected, view);
	}

	/**
	 * Callback - called by instrumentation code in non-generated
	 * OnItemSelectedListener#onItemSelected() on method exit.
	 */
	public static void onItemSelected_EXIT() {
		CallbackCore.onUserActionExit(ListenerActionType.ItemSelected);
	}

	/**
	 * Callback - called by instrumentation code in
	 * {@link MenuItem.OnMenuItemClickListener#onMenuItemClick(android.view.MenuItem)}.
	 * 
	 * @param item
	 */
	public static void onMenuItemClick_ENTER(final MenuItem item) {
		CallbackCore.onUserActionEnter(ListenerActionType.MenuItemClick, item);
	}

	/**
	 * Callback - called by instrumentation code in
	 * {@link MenuItem.OnMenuItemClickListener#onMenuItemClick(android.view.MenuItem)}.
	 */
	public static void onMenuItemClick_EXIT() {
		CallbackCore.onUserActionExit(ListenerActionType.MenuItemClick);
	}

	/**
	 * Callback - called by instrumentation code in
	 * {@link android.app.Activity#onOptionsItemSelected(android.view.MenuItem)}.
	 * 
	 * @param item
	 */
	public static void onOptionsItemSelected_ENTER(final MenuItem item) {
		CallbackCore.onUserActionEnter(ListenerActionType.OptionsItemSelected, item);
	}

	/**
	 * Callback - called by instrumentation code in
	 * {@link android.app.Activity#onOptionsItemSelected(android.view.MenuItem)}.
	 */
	public static void onOptionsItemSelected_EXIT() {
		CallbackCore.onUserActionExit(ListenerActionType.OptionsItemSelected);
	}

	/**
	 * Callback - called by instrumentation code on entry of a swipe-to-refresh
	 * onRefresh() call.
	 */
	public static void onRefresh_ENTER() {
		// There is no view or menu item for a refresh, so the action type's own name is passed in
		// their place.
		CallbackCore.onUserActionEnter(ListenerActionType.SwipeToRefresh, ListenerActionType.SwipeToRefresh.toString());
	}

	/**
	 * Callback - called by instrumentation code on exit of a swipe-to-refresh
	 * onRefresh() call.
	 */
	public static void onRefresh_EXIT() {
		CallbackCore.onUserActionExit(ListenerActionType.SwipeToRefresh);
	}

}
