package com.dynatrace.android.agent.intf;

import com.dynatrace.android.agent.DTXActionImpl;

/**
 * Told about every action that is left.
 */
public interface DTXActionListener {
	void onLeaveAction(DTXActionImpl action);
}
