package com.dynatrace.android.callback;

import android.app.Application;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dynatrace.android.agent.ActionThreadLocal;
import com.dynatrace.android.agent.AdkSettings;
import com.dynatrace.android.agent.Core;
import com.dynatrace.android.agent.DTXActionImpl;
import com.dynatrace.android.agent.DTXAutoAction;
import com.dynatrace.android.agent.Dynatrace;
import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.WebRequestSegment;
import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.util.Utility;

import java.net.HttpURLConnection;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Receives the callback hooks: starts the agent, keeps the registry of the app's connections
 * (each gets the request-tag header before it connects and is timed from its first tracked call
 * until the first call that yields the response) and opens and closes user actions.
 */
public final class CallbackCore {

	private static final String LOGTAG = Global.LOG_PREFIX + CallbackCore.class.getSimpleName();

	/**
	 * The listener types whose calls open a user action.
	 */
	public enum ListenerActionType {
		Clicked("Touch on "),
		ItemClicked("Touch on "),
		PageSelected("Swipe to page "),
		ItemSelected("Select "),
		MenuItemClick("Touch on "),
		OptionsItemSelected("Touch on "),
		SwipeToRefresh("Swipe to refresh ");

		private final String actionPrefix;

		ListenerActionType(String actionPrefix) {
			this.actionPrefix = actionPrefix;
		}
	}

	private static final class WebRequest {
		WebRequestSegment segment;
		boolean done;
	}

	private static final WeakHashMap<HttpURLConnection, WebRequest> connections = new WeakHashMap<>();
	private static final Map<ListenerActionType, DTXAutoAction> userActions = new EnumMap<>(ListenerActionType.class);

	private CallbackCore() {
	}

	public static void init(Application application, Configuration configuration) {
		Dynatrace.startup(application, configuration);
	}

	/**
	 * Registers a new connection and gives it the request-tag header.
	 */
	public static void addConnection(HttpURLConnection conn, boolean viaOpenConnection) {
		if (conn == null || !Dynatrace.getCaptureStatus()) {
			return;
		}
		synchronized (connections) {
			if (!connections.containsKey(conn)) {
				connections.put(conn, new WebRequest());
			}
		}
		tag(conn);
	}

	/**
	 * Times the connection: its first PRE_EXEC starts the web request, the first POST_EXEC_* of a
	 * call that yields the response ends and records it. Connect and output-stream calls end it
	 * only when they failed. Later updates of a recorded request are ignored.
	 */
	public static void updateConnection(ConnStateParms parm) {
		final Configuration configuration = AdkSettings.getInstance().getConfiguration();
		if (parm.conn == null || configuration == null || !configuration.webRequestTiming || !Dynatrace.getCaptureStatus()) {
			return;
		}
		final WebRequest request;
		synchronized (connections) {
			WebRequest known = connections.get(parm.conn);
			if (known == null) {
				known = new WebRequest();
				connections.put(parm.conn, known);
			}
			request = known;
		}
		synchronized (request) {
			if (request.done) {
				return;
			}
			if (parm.state == CbConstants.WrStates.PRE_EXEC) {
				if (request.segment == null) {
					final DTXActionImpl parent = ActionThreadLocal.getCurrentAction();
					final String tag = tag(parm.conn);
					request.segment = new WebRequestSegment(parm.conn.getURL().toString(),
							parent == null ? 0 : parent.getTagId(), tag);
				}
				return;
			}
			final boolean sendsOnly = parm.method == CbConstants.WrMethod.connect
					|| parm.method == CbConstants.WrMethod.getOutputStream;
			if (request.segment == null || (sendsOnly && parm.reason == null)) {
				return;
			}
			request.done = true;
			request.segment.finish(parm.respCode, parm.reason);
		}
		if (Global.DEBUG) {
			Utility.zlogD(LOGTAG, "web request " + parm);
		}
	}

	/**
	 * Sets the request-tag header unless the connection is already connected.
	 */
	private static String tag(HttpURLConnection conn) {
		final String tag = Core.getRequestTag();
		try {
			if (conn.getRequestProperty(Dynatrace.getRequestTagHeader()) == null) {
				conn.setRequestProperty(Dynatrace.getRequestTagHeader(), tag);
			}
			return conn.getRequestProperty(Dynatrace.getRequestTagHeader());
		} catch (IllegalStateException alreadyConnected) {
			return tag;
		}
	}

	public static void onUserActionEnter(ListenerActionType type) {
		onUserActionEnter(type, (String) null);
	}

	public static void onUserActionEnter(ListenerActionType type, View view) {
		String name = null;
		if (view != null) {
			final CharSequence description = view.getContentDescription();
			if (description != null && description.length() > 0) {
				name = description.toString();
			} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				name = ((TextView) view).getText().toString();
			} else {
				name = view.getClass().getSimpleName();
			}
		}
		onUserActionEnter(type, name);
	}

	public static void onUserActionEnter(ListenerActionType type, MenuItem item) {
		onUserActionEnter(type, item == null || item.getTitle() == null ? null : item.getTitle().toString());
	}

	/**
	 * Opens the user action of this listener type, closing one of the same type still open.
	 */
	public static void onUserActionEnter(ListenerActionType type, String name) {
		final DTXAutoAction action = DTXAutoAction.enter(type.actionPrefix + (name == null ? type.name() : name));
		final DTXAutoAction previous;
		synchronized (userActions) {
			previous = action == null ? userActions.remove(type) : userActions.put(type, action);
		}
		if (previous != null) {
			previous.leaveAction();
		}
	}

	public static void onUserActionExit(ListenerActionType type) {
		final DTXAutoAction action;
		synchronized (userActions) {
			action = userActions.remove(type);
		}
		if (action != null) {
			action.leaveAction();
		}
	}
}
