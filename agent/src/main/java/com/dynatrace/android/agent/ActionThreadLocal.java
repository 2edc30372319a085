package com.dynatrace.android.agent;

import java.util.LinkedList;

/**
 * The stack of actions opened on each thread; the innermost open one is the parent of events
 * and web requests started on that thread.
 */
public final class ActionThreadLocal {

	private static final ThreadLocal<LinkedList<DTXActionImpl>> actions = new ThreadLocal<LinkedList<DTXActionImpl>>() {
		@Override
		protected LinkedList<DTXActionImpl> initialValue() {
			return new LinkedList<>();
		}
	};

	private ActionThreadLocal() {
	}

	public static void addAction(DTXActionImpl action) {
		actions.get().addLast(action);
	}

	static void removeAction(DTXActionImpl action) {
		actions.get().remove(action);
	}

	/**
	 * @return the innermost action of this thread that is not left yet, or null
	 */
	public static DTXActionImpl getCurrentAction() {
		final LinkedList<DTXActionImpl> stack = actions.get();
		while (!stack.isEmpty() && stack.getLast().isFinalized()) {
			stack.removeLast();
		}
		return stack.isEmpty() ? null : stack.getLast();
	}
}
