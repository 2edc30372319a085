/*
 * Holds the user's crash replay opt-in, fixed once built by the nested Builder; an unset builder
 * gives false.
 */
package com.dynatrace.android.agent.conf;

/**
 * The privacy choices of the user.
 */
public final class UserPrivacyOptions {

	private final boolean crashReplayOptedIn;

	private UserPrivacyOptions(Builder builder) {
		crashReplayOptedIn = builder.crashReplayOptedIn;
	}

	public static Builder builder() {
		return new Builder();
	}

	public boolean isCrashReplayOptedIn() {
		return crashReplayOptedIn;
	}

	public static final class Builder {

		private boolean crashReplayOptedIn;

		/**
		 * Package-private, so code outside this package builds options only with the opt-in false.
		 */
		Builder withCrashReplayOptedIn(boolean crashReplayOptedIn) {
			this.crashReplayOptedIn = crashReplayOptedIn;
			return this;
		}

		public UserPrivacyOptions build() {
			return new UserPrivacyOptions(this);
		}
	}
}
