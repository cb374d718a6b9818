/*
 * Runs a logout by calling its listener's onLogout on whichever thread executes it; it does no
 * work of its own.
 */
package com.belrarix.newsApp.login.runnables;

public class LogoutRunnable implements Runnable {
	
	private final OnLogoutExecuted listener;
	
	public LogoutRunnable(OnLogoutExecuted listener) {
		super();
		
		this.listener = listener;
	}
	
	@Override
	public void run() {
		this.listener.onLogout();
	}

	public interface OnLogoutExecuted {
		
		void onLogout();
	}
}
