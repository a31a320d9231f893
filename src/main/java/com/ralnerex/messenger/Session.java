package com.ralnerex.messenger;

/**
 * The signed-in user: name, password, the server's token and the status message.
 */
public final class Session {

	private final String user;
	private String password;
	private final String token;
	private String statusMessage;
	private String presence = "online";

	public Session(String user, String password, String token, String statusMessage) {
		this.user = user;
		this.password = password;
		this.token = token;
		this.statusMessage = statusMessage;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	/**
	 * @param orEmpty whether to answer "" rather than null when no message is set
	 */
	public String getStatusMessage(boolean orEmpty) {
		return statusMessage == null && orEmpty ? "" : statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getPresence() {
		return presence;
	}

	public void setPresence(String presence) {
		this.presence = presence;
	}
}
