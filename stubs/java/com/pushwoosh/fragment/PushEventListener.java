package com.pushwoosh.fragment;

// Stand-in for the Pushwoosh SDK's PushEventListener: the push events an activity using PushFragment receives.
public interface PushEventListener {
	void doOnRegistered(String registrationId);

	void doOnRegisteredError(String errorId);

	void doOnMessageReceive(String message);

	void doOnUnregistered(String message);

	void doOnUnregisteredError(String errorId);
}
