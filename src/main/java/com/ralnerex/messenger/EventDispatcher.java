package com.ralnerex.messenger;

import unnamed.EventHandler;
import unnamed.MainScreen;
import unnamed.MessageBox;
import unnamed.ScreenStack;
import unnamed.StatusEvent;
import unnamed.TextField;
import unnamed.TextItem;

/**
 * Carries out the events of soft keys, menus, popups and commands.
 */
public final class EventDispatcher implements EventHandler {

	private MainScreen screen;
	private int aboutReturn;

	/**
	 * Attaches the screen the events act on.
	 */
	public void attach(MainScreen screen, Object a, Object b) {
		this.screen = screen;
	}

	public void handleEvent(StatusEvent e) {
		AppHolder app = AppHolder.getInstance();
		ScreenStack popup = screen.getPopup();
		switch (e.getId()) {
		case -1:
			command(e.getLabel());
			break;
		case 3:
		case 54:
			screen.signOut();
			break;
		case 4:
			popup.handleKey(-5, 8);
			break;
		case 5:
			popup.dismiss(false);
			screen.refreshSoftKeys();
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			popup.dismiss(false);
			break;
		case 14:
			screen.syncSettings();
			screen.setAndShow("settings_general", "settings_general_main");
			break;
		case 15:
			screen.getContactList().handleKey(-5, 8);
			break;
		case 45:
			aboutReturn = screen.getCurrentPanel();
			about((TextItem) screen.getPanel(3).getPanel().findChild("text"));
			screen.switchPanel(3, true);
			break;
		case 55:
			screen.setDisconnected(false);
			app.signIn(app.getSession().getUser(), app.getSession().getPassword());
			break;
		case 56:
			screen.setDisconnected(false);
			break;
		case 65:
			String user = ((TextField) screen.getPanel(10).getPanel().findChild("username")).getText();
			if (user.length() == 0) {
				popup.addItem(new MessageBox("signin_empty", "EMPTY_USERNAME", 0, this, null));
				break;
			}
			screen.switchPanel(12, true);
			app.signIn(user, ((TextField) screen.getPanel(10).getPanel().findChild("password")).getText());
			break;
		case 73:
			app.cancelSignIn();
			screen.switchPanel(10, true);
			break;
		case 77:
			screen.switchPanel(10, true);
			break;
		case 102:
			if (screen.getCurrentPanel() == 3) {
				screen.switchPanel(aboutReturn, true);
			} else {
				screen.setAndShow("settings_general", "settings_general_main");
			}
			break;
		case 108:
		case 111:
			screen.showContactList();
			break;
		case 110:
			screen.switchPanel(25, true);
			break;
		default:
			break;
		}
	}

	/**
	 * A command item's command, by name.
	 */
	private void command(String name) {
		if ("about".equals(name)) {
			about((TextItem) screen.findSettingsScreen("aboutpanel").findChild("text"));
			screen.setAndShow("settings_general", "aboutpanel");
		}
	}

	private void about(TextItem text) {
		AppSettings s = AppSettings.getInstance();
		text.setText(s.text("%TXT_ABOUT_TEXT%") + "\n" + s.text("%TXT_VERSION%") + " " + s.getProperty("MIDlet-Version"));
	}
}
