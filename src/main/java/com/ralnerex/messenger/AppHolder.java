package com.ralnerex.messenger;

import java.io.IOException;
import java.util.Vector;

import unnamed.Account;
import unnamed.AccountsScreen;
import unnamed.AppCanvas;
import unnamed.AppConfig;
import unnamed.Connection;
import unnamed.ContactTree;
import unnamed.EventHandler;
import unnamed.MainScreen;
import unnamed.MessageBox;

/**
 * The application: its screens, settings, accounts and connection.
 */
public final class AppHolder {

	private static AppHolder instance;

	private final AppCanvas canvas;
	private final Object lock = new Object();
	private final Vector accounts = new Vector();
	private final Settings settings = new Settings();
	private final EventDispatcher eventHandler = new EventDispatcher();
	private final ProfileManager profileManager = new ProfileManager();
	private final LifestreamService lifestreamService = new LifestreamService();
	private final ViewManager viewManager = new ViewManager();
	private final ImageCache imageCache;
	private final MainScreen mainScreen;
	private AccountsScreen accountsScreen;
	private Session session;
	private Connection connection;
	private int signIns;
	private boolean exiting;

	/**
	 * Builds the application on the canvas and shows the sign-in panel, or signs the stored session in again.
	 */
	public AppHolder(AppCanvas canvas) {
		instance = this;
		this.canvas = canvas;
		if (settings.isCustomLanguage()) {
			AppSettings.getInstance().applyLanguage(settings.getLanguageCode());
		}
		imageCache = new ImageCache();
		mainScreen = new MainScreen(this);
		mainScreen.init();
		eventHandler.applySettings();
		Session stored = SessionStore.getInstance().load();
		if (stored == null) {
			mainScreen.switchPanel(10, true);
		} else {
			mainScreen.switchPanel(12, true);
			signIn(stored.getUser(), stored.getPassword(), null);
		}
	}

	/**
	 * The application; throws IllegalStateException before it is built.
	 */
	public static AppHolder getInstance() {
		if (instance == null) {
			throw new IllegalStateException();
		}
		return instance;
	}

	/**
	 * Signs the user in on a thread of its own, after signing up with the signup command if one is given:
	 * the contact list on success (panel 18 without IM accounts), else the login_failed or sign-up panel.
	 */
	public void signIn(final String user, final String password, final String signup) {
		final int attempt = ++signIns;
		new Thread() {
			public void run() {
				Connection c = new Connection(AppConfig.getInstance().getServerUrl());
				Vector lines;
				try {
					lines = signup == null ? null : c.request(signup);
					if (lines == null || "ok".equals(lines.elementAt(0))) {
						lines = c.request("login&user=" + Connection.encode(user) + "&pass=" + Connection.encode(password));
					}
				} catch (IOException e) {
					lines = new Vector();
				}
				synchronized (lock) {
					if (attempt != signIns) {
						return;
					}
					String[] f = Connection.fields(lines.isEmpty() ? "error\tNOSERVER" : (String) lines.elementAt(0));
					if (!"ok".equals(f[0])) {
						// a connection that dropped stays disconnected while the server cannot be reached
						if (session != null && lines.isEmpty()) {
							mainScreen.setDisconnected(true);
						} else {
							mainScreen.switchPanel(signup != null ? 9 : lines.isEmpty() ? 10 : 13, true);
						}
						if (signup != null) {
							eventHandler.unlockSignup();
						}
						if (signup != null || lines.isEmpty()) {
							mainScreen.getPopup().addItem(new MessageBox("signup", lines.isEmpty() ? f[1] : "SIGNUP_FAILED", 0, eventHandler, null));
						}
						return;
					}
					if (connection != null) {
						connection.setReconnect(false);
					}
					logoutAll();
					session = new Session(user, password, f[1], f[2]);
					connection = c;
					SessionStore.getInstance().store(session);
					mainScreen.setDisconnected(false);
					mainScreen.showContactList();
					for (int i = 1; i < lines.size(); i++) {
						c.handle(Connection.fields((String) lines.elementAt(i)));
					}
					c.start(session.getToken());
					if (accounts.size() == 1) {
						mainScreen.switchPanel(18, true);
					}
				}
			}
		}.start();
	}

	/**
	 * Forgets a sign-in still under way.
	 */
	public void cancelSignIn() {
		signIns++;
	}

	public AppCanvas getCanvas() {
		return canvas;
	}

	public MainScreen getMainScreen() {
		return mainScreen;
	}

	public ContactTree getContactList() {
		return mainScreen.getContactList();
	}

	public AppConfig getConfig() {
		return AppConfig.getInstance();
	}

	public ProfileManager getProfileManager() {
		return profileManager;
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	public LifestreamService getLifestreamService() {
		return lifestreamService;
	}

	/**
	 * The accounts of the signed-in user, the ralnerex (SYSTEM) account first.
	 */
	public Vector getAccounts() {
		return accounts;
	}

	public ViewManager getViewManager() {
		return viewManager;
	}

	public Settings getSettings() {
		return settings;
	}

	/**
	 * Lays every screen out again, and their soft keys, after the strings changed.
	 */
	public void refreshScreens() {
		unnamed.ScreenRegistry.refreshAll();
		mainScreen.refreshSoftKeys();
	}

	public Object getLock() {
		return lock;
	}

	public EventHandler getEventHandler() {
		return eventHandler;
	}

	public void setAccountsScreen(AccountsScreen screen) {
		accountsScreen = screen;
	}

	public AccountsScreen getAccountsScreen() {
		return accountsScreen;
	}

	/**
	 * Whether the ralnerex account is online: not while the connection is lost.
	 */
	public boolean isOnlineMode() {
		return accounts.size() > 0 && ((Account) accounts.elementAt(0)).getStatus() == 2;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Whether an account is still being signed in (status 4).
	 */
	public boolean isConnectionBusy() {
		for (int i = 0; i < accounts.size(); i++) {
			if (((Account) accounts.elementAt(i)).getStatus() == 4) {
				return true;
			}
		}
		return false;
	}

	public Connection getConnection() {
		return connection;
	}

	public boolean isExiting() {
		return exiting;
	}

	public void requestExit() {
		exiting = true;
		AppMIDlet.getInstance().requestExit();
	}

	/**
	 * Takes every account offline.
	 */
	public void logoutAll() {
		for (int i = 0; i < accounts.size(); i++) {
			Account a = (Account) accounts.elementAt(i);
			a.setStatus(0);
			if (getSettings().isLifestreamEnabled()) {
				LifestreamManager.getInstance().disableBuddy(a);
			}
		}
	}
}
