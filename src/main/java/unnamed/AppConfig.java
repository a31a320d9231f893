package unnamed;

import com.ralnerex.messenger.AppSettings;

/**
 * Server and build configuration, read from the application properties.
 */
public final class AppConfig {

	private static final AppConfig INSTANCE = new AppConfig();

	public static AppConfig getInstance() {
		return INSTANCE;
	}

	/**
	 * The server's base URL, the JAD property "server".
	 */
	public String getServerUrl() {
		return AppSettings.getInstance().getProperty("server");
	}

	public boolean isProfileEnabled() {
		return "1".equals(AppSettings.getInstance().getProperty("profile"));
	}
}
