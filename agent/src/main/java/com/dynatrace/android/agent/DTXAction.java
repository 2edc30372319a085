package com.dynatrace.android.agent;

/**
 * An action entered with {@link Dynatrace#enterAction(String)}. The int results are status codes:
 * 2 when the report was taken, 1 when nothing was recorded (capture off or action already left).
 */
public interface DTXAction {

	void leaveAction();

	int reportEvent(String eventName);

	int reportValue(String valueName, int value);

	int reportValue(String valueName, double value);

	int reportValue(String valueName, String value);

	int reportError(String errorName, int errorCode);
}
