package com.dynatrace.android.agent;

import android.annotation.SuppressLint;
import android.location.Location;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.intf.DTXActionListener;
import com.dynatrace.android.agent.util.Utility;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Java Script to Native Bridge Class
 */
public class JsNativeBridge implements DTXActionListener {

	private final static String LOGTAG = Global.LOG_PREFIX + JsNativeBridge.class.getSimpleName();

	private static JsNativeBridge theInstance = null;
	private WeakHashMap<WebView, Boolean> webViewMap = new WeakHashMap<WebView, Boolean>();
	private LinkedHashMap<String, DTXActionImpl> actionMap = new LinkedHashMap<String, DTXActionImpl>();
	private String wsAgentCookieActionId = null;

	// registers as listener to be notified about actions that are left
	protected JsNativeBridge() {
		DTXActionImpl.registerActionListener(this);
	}

	/**
	 * Get singleton instance of JsNativeBridge
	 * @return JsNativeBridge instance
	 */
	public static JsNativeBridge getInstance() {
		if (theInstance == null) {
			theInstance = new JsNativeBridge();
		}
		return theInstance;
	}

	/***
	 * Register WebView instance for JavaScript Bridge
	 * @param webView to be registered
	 * @return false if webView is null, true otherwise
	 */
	@SuppressLint("SetJavaScriptEnabled")
	boolean registerWebView(WebView webView) {
		if (webView == null) {
			return false;
		}

		Boolean b = webViewMap.get(webView);
		if (b != null) {
			return true;
		}

		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(getInstance(), "DTXAndroidAgent");
		webViewMap.put(webView, true);

		Utility.zlogI(LOGTAG, String.format("WebView %s registered ... using JsNativeBridge", webView));
		return true;
	}

	// find action based on action-id
	protected synchronized DTXActionImpl findAction(String id) {
		return actionMap.get(id);
	}


	// interfaces called from within a java script

	/**
	 * Enter action with given action name
	 * @param actionName of the action
	 * @return action id of format actionname.nnnnnnn.
	 */
	@JavascriptInterface
	public String enterAction(String actionName) {
		DTXActionImpl action = (DTXActionImpl)Dynatrace.enterAction(actionName);
		return addToMap(action);
	}

	/**
	 * Enter child action with given action name and parent action.
	 * @param actionName Action name of the action
	 * @param parentActionId Id of the parent action
	 * @return action id of format actionname.nnnnnnn.
	 */
	@JavascriptInterface
	public String enterAction(String actionName, String parentActionId) {
		DTXActionImpl parentAction = findAction(parentActionId);
		if (parentAction == null) {
			Utility.zlogE(LOGTAG, String.format("Parent action with id=%s does not exist", parentActionId));
		}

		DTXActionImpl action = (DTXActionImpl)Dynatrace.enterAction(actionName, parentAction);
		return addToMap(action);
	}

	/**
	 * Leave action specified by the actionId.
	 * @param actionId of a entered action
	 * @return -4 if action does not exist. Return value of {@link DTXAction#leaveAction()} otherwise
	 */
	@JavascriptInterface
	public int leaveAction(String actionId) {
		DTXActionImpl action;
		synchronized (this) {
			action = actionMap.remove(actionId);
		}
		if (action != null) {
			action.leaveAction();
			return DTXActionImpl.RC_OK;
		}
		return -4;
	}

	/**
	 * Flush enqueued session data.
	 * See {@link Dynatrace#flushEvents()} for more info on flushing the agent queue.
	 */
	@JavascriptInterface
	public void flushEvents() {
		Dynatrace.flushEvents();
	}

	/**
	 * Report an error code with the give actionId.
	 * @param errorName Error name
	 * @param errorCode Error code
	 * @param actionId Action id
	 * @return The return code of {@link DTXAction#reportError(String, int)} if action exists. Else calls and returns {@link Dynatrace#reportError(String errorName, int errorCode)}.
	 */
	@JavascriptInterface
	public int reportErrorInteger(String errorName, int errorCode, String actionId) {
		DTXActionImpl action = findAction(actionId);
		if (action != null) {
			return action.reportError(errorName, errorCode);
		}

		return Dynatrace.reportError(errorName, errorCode);
	}

	/**
	 * Same as {@link #reportErrorInteger(String, int, String)} without an action.
	 * @param errorName Error name
	 * @param errorCode Error code
	 * @return The return code of {@link Dynatrace#reportError(String errorName, int errorCode)}.
	 */
	@JavascriptInterface
	public int reportErrorInteger(String errorName, int errorCode) {
		return reportErrorInteger(errorName, errorCode, null);
	}

	/**
	 * Report an event name associated with action id.
	 * @param eventName Event name
	 * @param actionId Action id
	 * @return The return code of {@link DTXAction#reportEvent(String)} if action exists, else -4(no_action).
	 */
	@JavascriptInterface
	public int reportEvent(String eventName, String actionId) {
		DTXActionImpl action = findAction(actionId);
		if (action != null) {
			return action.reportEvent(eventName);
		}

		return -4; // no_action
	}

    /**
     * Report double value with key and actionId.
     * @param valueName Name
     * @param value Double value
     * @param actionId Action id
     * @return -4 if action does not exist, {@link DTXAction#reportValue(String, double)} else.
     */
	@JavascriptInterface
    public int reportValueDouble(String valueName, double value, String actionId) {
		int rc;
		DTXActionImpl action = findAction(actionId);
		if (action != null) {
			rc = action.reportValue(valueName, value);
		} else {
			rc = -4;
		}
		return rc;
	}

	/**
	 * Report int value with key and actionId.
	 * @param valueName Name
	 * @param value Integer value
	 * @param actionId Action id
	 * @return -4 if action does not exist, {@link DTXAction#reportValue(String, int)} else.
	 */
	@JavascriptInterface
	public int reportValueInteger(String valueName, int value, String actionId) {
		int rc;
		DTXActionImpl action = findAction(actionId);
		if (action != null) {
			rc = action.reportValue(valueName, value);
		} else {
			rc = -4;
		}
		return rc;
	}

	/**
	 * Report a string value with key and actionId.
	 * @param valueName Name.
	 * @param value String value
	 * @param actionId Action id
	 * @return -4 if action does not exist, {@link DTXAction#reportValue(String, String)} else.
	 */
	@JavascriptInterface
	public int reportValueString(String valueName, String value, String actionId) {
		int rc;
		DTXActionImpl action = findAction(actionId);
		if (action != null) {
			rc = action.reportValue(valueName, value);
		} else {
			rc = -4;
		}
		return rc;
	}

	/**
	 * Set GPS location of the {@link Dynatrace}. See {@link Dynatrace#setGpsLocation(Location)}
	 * @param longitude Longitude
	 * @param latitude Latitude
	 * @return The return of {@link Dynatrace#setGpsLocation(Location)} method.
	 */
	@JavascriptInterface
	public int setGpsLocation(double longitude, double latitude) {
		Location loc = new Location("gps");
		loc.setLongitude(longitude);
		loc.setLatitude(latitude);

		return Dynatrace.setGpsLocation(loc);
	}

	/**
	 * Get string request tag for actionId.
	 * <p>
	 * Use the {@link #getCookieForAction(String)} method if you want a string to transfer the tag from JavaScript to native applications.
	 * @param actionId Action id
	 * @return String request tag of the action if action is found. Else request tag of non-action is returned.
	 */
	@JavascriptInterface
	public String getRequestTag(String actionId) {
		String tag;
		DTXActionImpl action = findAction(actionId);
		if (action == null) {
			tag = Core.getRequestTag();
		} else {
			tag = Core.getRequestTag(action.getTagId());
		}

		return tag;
	}

	/**
	 * Sets a cookie to be used by a web server agent for specified action id.
	 * If no action exists for the id, the most recently entered action is used.
	 * @param actionId Action id
	 * @return Session capture status, which is also result of {@link Dynatrace#getCaptureStatus()}
	 * @see #getRequestTag(String)
	 */
	@JavascriptInterface
	public int setRequestCookieForAction(String actionId) {
		int rc = Dynatrace.getCaptureStatus() ? 2 : 1;
		if (rc != 2) {
			invalidateCookie();
			return rc;
		}

		DTXActionImpl action = findAction(actionId);
		if (action == null) {
			if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, "No action found for actionId="+actionId);
			}
			synchronized (this) {
				Set<String> keySet = actionMap.keySet();
				Object [] keys = keySet.toArray();
				if (keys.length > 0) {
					action = actionMap.get(keys[keys.length-1]);
				}
			}
		}

		if (action == null) {
			if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, "An action is needed for this operation but none were found");
			}
			invalidateCookie();
			return -4;
		}

		// use the id of the action actually found, which may be the fallback action
		String id = getActionId(action);
		wsAgentCookieActionId = id;

		String tag = getRequestTag(id);
		if (Global.DEBUG) {
			Utility.zlogD(LOGTAG, String.format("Cookie for web server agent using %s from action %s", tag, action.getName()));
		}

		setADKTagCookie(tag);
		return rc;
	}

	protected void setADKTagCookie(String cookie) {
		CookieCreator.setADKTagCookieForWsAgent(null, cookie);
	}

	protected String setADKCookie() {
		Session currentSession = Session.currentSession();
		return CookieCreator.setADKCookieForJsAgent(AdkSettings.getInstance().getContext(),
				currentSession.visitorId,
				currentSession.sessionId,
				AdkSettings.appIdEncoded);
	}

	/**
	 * Get string cookie using actionId.
	 * @param actionId Action id
	 * @return string cookie for specified action id, if a request tag is available. Returns empty string on other cases.
	 * @see #getRequestTag(String)
	 */
	@JavascriptInterface
	public String getCookieForAction(String actionId) {
		String cookie;
		String requestTag = getRequestTag(actionId);

		if ((requestTag == null) || (requestTag.length() < 1)) {
			cookie = "";
		} else {
			String wsCookie = "dtAdkTag=" + requestTag;
			String jsCookie = setADKCookie();
			cookie = wsCookie + ";" + " " + jsCookie;
		}

		return cookie;
	}

	/**
	 * Ends the visit; the action id is ignored.
	 * @param actionId Action id
	 * @return Result of {@link Dynatrace#endVisit()}.
	 * @see Dynatrace#endVisit()
	 */
	@Deprecated
	@JavascriptInterface
	public int endVisit(String actionId) {
		return Dynatrace.endVisit();
	}


	// private methods

	// a cookie is only valid for configured action id
	private void invalidateCookie() {
		setADKTagCookie(null);
		wsAgentCookieActionId = null;
	}

	// Dynatrace needs to remember all actions
	private String addToMap(DTXActionImpl action) {
		String id = getActionId(action);
		synchronized (this) {
			actionMap.put(id, action);
		}

		return id;
	}

	private String getActionId(DTXActionImpl action) {
		return action.getName() + "." + action.hashCode();
	}


	// implementation of DTXActionListener interface
	// removes actions that are left natively

    /**
     * Remove an {@link DTXActionImpl} instance from the stored action map.
     * Also, remove the web server agent cookie if it is associated with the action.
     * @param action {@link DTXActionImpl}
     *
     * @see DTXActionListener#onLeaveAction(DTXActionImpl)
     */
    @Override
	public void onLeaveAction(DTXActionImpl action) {
		String id = getActionId(action);
		synchronized (this) {
			actionMap.remove(id);

			// if the action is associated via cookie
			if ( (wsAgentCookieActionId != null) && wsAgentCookieActionId.equals(id) ) {
				setADKTagCookie(null);
				wsAgentCookieActionId = null;
			}
		}
	}

}
