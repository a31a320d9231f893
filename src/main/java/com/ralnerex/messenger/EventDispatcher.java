/*
 * Turns each StatusEvent from the main screen into an action, chosen by the event's id: switching
 * panels, sending commands over an account's Connection, opening chats, and editing quick texts
 * and settings. handleEvent dispatches on the id and hands id -1 to command, which chooses by the
 * event's label or by an Account in its data. The same object also runs on a thread of its own to
 * list or download languages; the "language" command or event 51 sets languages and languageFile
 * before starting that thread, and run reads languageFile to pick its work. The fields chatNode
 * and editing keep what one event chose for a later event, so that earlier event must come first,
 * and attach must come before any event at all.
 */
package com.ralnerex.messenger;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import unnamed.Account;
import unnamed.AppConfig;
import unnamed.CheckItem;
import unnamed.ChoiceItem;
import unnamed.Connection;
import unnamed.Contact;
import unnamed.EmoticonList;
import unnamed.EventHandler;
import unnamed.ImageMessage;
import unnamed.LifestreamBuddyList;
import unnamed.LifestreamDetails;
import unnamed.LifestreamPost;
import unnamed.MainScreen;
import unnamed.MessageBox;
import unnamed.MessageStore;
import unnamed.Node;
import unnamed.Panel;
import unnamed.ProfileItem;
import unnamed.ProgressListener;
import unnamed.ResultCallback;
import unnamed.ScreenMetrics;
import unnamed.ScreenStack;
import unnamed.SoundItem;
import unnamed.StatusEvent;
import unnamed.TextEditor;
import unnamed.TextField;
import unnamed.TextItem;

/**
 * Carries out the events of soft keys, menus, popups and commands.
 */
public final class EventDispatcher implements EventHandler, ProgressListener, ResultCallback, Runnable {

	/**
	 * The screen every handler works on; it is set by attach, and each event dereferences it
	 * without a check.
	 */
	private MainScreen screen;
	/**
	 * The panel that was showing when event 45 opened the about panel (3), so that event 102 can
	 * switch back to it.
	 */
	private int aboutReturn;
	/**
	 * Built anew by the "language" command; events 51 and 52 and run call it without a check, so
	 * that command must have run first.
	 */
	private LanguageLoader languages;
	/** The language file to download, null while the list is fetched. */
	private String languageFile;
	/** The chat an emoticon, a quick text or an invitation is for. */
	private Node chatNode;
	/** The account being edited. */
	private Account editing;

	/**
	 * Attaches the screen the events act on.
	 */
	public void attach(MainScreen screen, Object a, Object b) {
		// Only the screen is kept; the other two arguments are ignored.
		this.screen = screen;
	}

	/**
	 * Ids not listed reach the default and do nothing. Two cases fall through on purpose: 36
	 * continues into 37 after sending the invitation, and 51 continues into 52 when no language is
	 * listed.
	 */
	public void handleEvent(StatusEvent e) {
		AppHolder app = AppHolder.getInstance();
		// The popup stack is read once here; cases either add a MessageBox to it or dismiss its
		// top.
		ScreenStack popup = screen.getPopup();
		String[] f;
		switch (e.getId()) {
		case -1:
			command(e);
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
			// Only event 8 with the "delete" box on top deletes anything: that box, added by event
			// 34, carries the Contact as its data, so delbuddy goes to that contact's account.
			// Every other id here just closes the popup.
			if (e.getId() == 8 && "delete".equals(popup.getTopText())) {
				Contact c = (Contact) popup.getTopData();
				c.getAccount().getConnection().send("delbuddy&account=" + Connection.encode(c.getAccount().getAddress()) + "&buddy=" + Connection.encode(c.getAddress()));
			}
			popup.dismiss(false);
			break;
		case 19:
			saveSettings(app);
			screen.showContactList();
			break;
		case 22:
			// The target is the navigator's current node unless the data is a Contact; then it is
			// that contact's chat, and addChat makes one when findChat finds none.
			Node node = screen.getNavigator().getCurrent();
			if (e.getData() instanceof Contact) {
				Contact c = (Contact) e.getData();
				node = screen.findChat(c.getAccount(), c.getAddress());
				node = node != null ? node : screen.addChat(c.getAddress(), c.getAccount(), c.getDisplayName());
			}
			screen.getInputScreen().open(node, "");
			screen.switchPanel(1, false);
			break;
		case 23:
			// Event 16 re-enters here with chatNode as its data and the emoticon as its label;
			// with no data, the node is the current one.
			node = e.getData() instanceof Node ? (Node) e.getData() : screen.getNavigator().getCurrent();
			// With no data the text is read from the node's input line, which is cleared next, so
			// a message typed inline is taken only once.
			String text = e.getData() == null ? ((LifestreamBuddyList) node).getInput().getText() : e.getLabel();
			if (e.getData() == null) {
				((LifestreamBuddyList) node).getInput().setText("");
			}
			// An empty text, or the ralnerex account being offline, sends nothing, yet the chat is
			// still shown. The message goes to the conference id when the chat has one, else to
			// its user id.
			if (text.length() > 0 && app.isOnlineMode()) {
				ChatSession chat = (ChatSession) node.getOwner();
				screen.setPendingText(text, node);
				chat.getAccount().getConnection().send("send&account=" + Connection.encode(chat.getAccount().getAddress())
						+ "&to=" + Connection.encode(chat.getId() == null ? chat.getUserId() : chat.getId()) + "&text=" + Connection.encode(text));
			}
			showChat(node);
			break;
		case 16:
		case 24:
			// Event 16 inserts the focused item's name, which is the chosen emoticon. Event 24
			// instead inserts the focused quick-text field's text, and quickTexts(false) first
			// saves any edits to the fields.
			String insert = screen.getFocused().getName();
			if (e.getId() == 24) {
				insert = ((TextField) screen.getFocused()).getText();
				quickTexts(false);
			}
			// The emoticon list has a target only when direct text input was off at events 29/40;
			// then the emoticon is sent at once as a message through event 23. Otherwise it is
			// appended to the chat's input line, or the input screen opens with it.
			if (e.getId() == 16 && ((EmoticonList) screen.findContactsScreen("emoselect")).getTarget() != null) {
				handleEvent(new StatusEvent(this, 23, insert, chatNode));
			} else if (app.getSettings().isDirectTextInput()) {
				TextEditor line = ((LifestreamBuddyList) chatNode).getInput();
				line.setText(line.getText() + insert);
				showChat(chatNode);
			} else {
				screen.getInputScreen().open(chatNode, insert);
				screen.switchPanel(1, false);
			}
			break;
		case 17:
			showChat(chatNode);
			break;
		case 25:
			if (e.getData() != null) {
				showChat((Node) e.getData());
				break;
			}
			// Leaving the quick texts saves them. The previous panel decides where to go: 2
			// returns to the general settings, any other goes back to the chat kept in chatNode.
			quickTexts(false);
			if (screen.getPreviousPanel() == 2) {
				screen.setAndShow("settings_general", "settings_general_main");
			} else {
				showChat(chatNode);
			}
			break;
		case 29:
		case 40:
			// Remembers the chat for the later events 16, 17, 24, 25 and 36, which act on chatNode
			// rather than on the navigator's current node.
			chatNode = screen.getNavigator().getCurrent();
			((EmoticonList) screen.findContactsScreen("emoselect")).setTarget(app.getSettings().isDirectTextInput() ? null : chatNode);
			if (e.getId() == 40) {
				quickTexts(true);
			}
			screen.setItemTextAndShow("contactstree", e.getId() == 29 ? "emoselect" : "quicktexts", true);
			break;
		case 80:
			// The field is put in mode 0 only while key -5 is passed to it, so the key acts as in
			// that mode rather than in mode 2, which quickTexts sets; mode 2 is restored
			// afterwards.
			TextField phrase = (TextField) screen.getFocused();
			phrase.setMode(0);
			phrase.handleKey(-5, 8);
			phrase.setMode(2);
			break;
		case 30:
			ChatSession nudged = (ChatSession) screen.getNavigator().getCurrent().getOwner();
			nudged.getAccount().getConnection().send("nudge&account=" + Connection.encode(nudged.getAccount().getAddress()) + "&to=" + Connection.encode(nudged.getUserId()));
			break;
		case 33:
			ScreenMetrics buddy = screen.findContactsScreen("add_buddy");
			((TextField) buddy.findChild("username")).setText(e.getData() instanceof ChatSession ? ((ChatSession) e.getData()).getUserId() : "");
			screen.setItemTextAndShow("contactstree", "add_buddy", true);
			break;
		case 20:
			// account() picks the chat's account, then the selected contact's, then the first IM
			// account.
			Account to = account();
			// New buddies always go into the group Friends.
			to.getConnection().send("addbuddy&account=" + Connection.encode(to.getAddress()) + "&group=Friends&buddy=" + Connection.encode(text(screen.findContactsScreen("add_buddy"), "username")));
			screen.setItemTextAndShow("contactstree", "contactstree_main", true);
			break;
		case 34:
			// The contact travels as the box's data and is read back by event 8 when the box is
			// confirmed.
			popup.addItem(new MessageBox("delete", "DELETE_SURE", 1, this, e.getData()));
			break;
		case 35:
			Contact c = (Contact) e.getData();
			// The flag is flipped locally first, and the new value is sent as 1 or 0, so the list
			// and the server agree once the send succeeds.
			c.setBlocked(!c.isBlocked());
			c.getAccount().getConnection().send("block&account=" + Connection.encode(c.getAccount().getAddress()) + "&buddy=" + Connection.encode(c.getAddress()) + "&blocked=" + (c.isBlocked() ? 1 : 0));
			screen.refreshContacts();
			screen.refreshSoftKeys();
			break;
		case 31:
			chatNode = screen.getNavigator().getCurrent();
			ScreenMetrics invite = screen.findContactsScreen("invite_buddy");
			// The invite list is rebuilt each time from the chosen account's contacts that are not
			// OFFLINE, so no stale rows from an earlier chat remain.
			invite.getItems().removeAllElements();
			Vector contacts = account().getContacts();
			for (int i = 0; i < contacts.size(); i++) {
				c = (Contact) contacts.elementAt(i);
				if (c.getPresence() != Presence.OFFLINE) {
					invite.addItem(new CheckItem(c.getAddress(), c.getDisplayName()));
				}
			}
			screen.setItemTextAndShow("contactstree", "invite_buddy", true);
			break;
		case 36:
			StringBuffer users = new StringBuffer();
			Vector rows = screen.findContactsScreen("invite_buddy").getItems();
			for (int i = 0; i < rows.size(); i++) {
				if (((CheckItem) rows.elementAt(i)).isChecked()) {
					// Checked rows are joined by commas using each row's string form, e.g. two
					// checked rows a and b give "a,b", and none gives an empty users value.
					users.append(users.length() == 0 ? "" : ",").append(rows.elementAt(i));
				}
			}
			// The conf parameter is added only when chatNode belongs to a ChatSession with an id;
			// without a ChatSession the invitation goes from account().
			ChatSession conference = chatNode.getOwner() instanceof ChatSession ? (ChatSession) chatNode.getOwner() : null;
			Account from = conference == null ? account() : conference.getAccount();
			from.getConnection().send("invite&account=" + Connection.encode(from.getAddress()) + "&users=" + Connection.encode(users.toString())
					+ (conference == null || conference.getId() == null ? "" : "&conf=" + Connection.encode(conference.getId())));
			// then back, as BACK
		case 37:
			screen.setItemTextAndShow("contactstree", "contactstree_main", true);
			break;
		case 41:
		case 42:
			MessageStore store = (MessageStore) screen.getNavigator().getCurrent();
			// Event 41 puts the chat's menu items in the store and 42 puts its messages back; the
			// soft keys follow the new content.
			store.setItems(e.getId() == 41 ? ((ChatSession) store.getOwner()).getMenuItems() : ((ChatSession) store.getOwner()).getMessages());
			screen.refreshSoftKeys();
			break;
		case 26:
			((ProfileItem) screen.findContactsScreen("profile").findChild("picture")).setProfile(app.getProfileManager().getProfile((Contact) e.getData()));
			screen.setItemTextAndShow("contactstree", "profile", true);
			break;
		case 21:
		case 27:
			screen.setItemTextAndShow("contactstree", "contactstree_main", true);
			break;
		case 32:
			node = screen.getNavigator().getCurrent();
			ChatSession closed = (ChatSession) node.getOwner();
			// leave is sent only for a chat with a conference id. The chat is then dropped from
			// the list and the navigator, and the contacts tree becomes current.
			if (closed.getId() != null) {
				closed.getAccount().getConnection().send("leave&account=" + Connection.encode(closed.getAccount().getAddress()) + "&conf=" + Connection.encode(closed.getId()));
			}
			screen.getChats().removeElement(closed);
			screen.getNavigator().removeItem(node);
			screen.getNavigator().setCurrent(screen.getNavigator().findSettingsChild("contactstree"));
			screen.resetCurrentPanel(0);
			screen.showContactList();
			break;
		case 103:
			TextEditor input = ((LifestreamBuddyList) screen.getNavigator().getCurrent()).getInput();
			// Removes the last character; Math.max keeps an empty line empty instead of giving a
			// negative end index.
			input.setText(input.getText().substring(0, Math.max(0, input.getText().length() - 1)));
			screen.refreshSoftKeys();
			break;
		case 112:
			// The request waits in this handler for the server's reply.
			f = Connection.fields((String) request(app.getConnection(), "update").elementAt(0));
			// A first field other than ok gives NOSERVER; otherwise field 1 is compared as a
			// number with the JAD property build, e.g. 120 against 118 gives NEWBUILD, while 118
			// against 118 gives UPTODATE.
			popup.addItem(new MessageBox("update", !"ok".equals(f[0]) ? "NOSERVER" : Integer.parseInt(f[1]) > Integer.parseInt(AppSettings.getInstance().getProperty("build")) ? "NEWBUILD" : "UPTODATE", 0, this, null));
			break;
		case 14:
			// Both settings screens go back to their main panels after syncSettings has refreshed
			// them.
			screen.syncSettings();
			screen.setAndShow("settings_ea", "settings_ea_main");
			screen.setAndShow("settings_general", "settings_general_main");
			break;
		case 15:
			screen.getContactList().handleKey(-5, 8);
			break;
		case 45:
			// Kept before the switch so that event 102 can return here.
			aboutReturn = screen.getCurrentPanel();
			about((TextItem) screen.getPanel(3).getPanel().findChild("text"));
			screen.switchPanel(3, true);
			break;
		case 51:
			ChoiceItem choice = (ChoiceItem) screen.getPanel(7).getPanel().findChild("language");
			// The selected index of the visible names picks the file from the list of file names.
			// Both lists are filled in the same order by run, and a non-null languageFile makes
			// the new thread download instead of list.
			if (languages.getFileNames().size() > 0) {
				languageFile = (String) languages.getFileNames().elementAt(choice.getMenu().getSelectedIndex());
				screen.switchPanel(8, true);
				new Thread(this).start();
				break;
			}
			// nothing listed: back, as CANCEL
		case 52:
			languages.abort();
			screen.setAndShow("settings_general", "settings_general_main");
			break;
		case 55:
			screen.setDisconnected(false);
			// Reconnecting signs in again with the stored session's user and password, so a
			// session must exist.
			app.signIn(app.getSession().getUser(), app.getSession().getPassword(), null);
			break;
		case 56:
			screen.setDisconnected(false);
			break;
		case 65:
			String user = ((TextField) screen.getPanel(10).getPanel().findChild("username")).getText();
			// Only an empty username is refused here; an empty password is sent as it is.
			if (user.length() == 0) {
				popup.addItem(new MessageBox("signin_empty", "EMPTY_USERNAME", 0, this, null));
				break;
			}
			screen.switchPanel(12, true);
			app.signIn(user, text(screen.getPanel(10).getPanel(), "password"), null);
			break;
		case 62:
		case 70:
			// cancelSignIn bumps the attempt count, so a sign-in still running finds a newer count
			// and drops its result.
			app.cancelSignIn();
			unlockSignup();
			screen.switchPanel(9, true);
			break;
		case 85:
		case 101:
			screen.switchPanel(10, true);
			break;
		case 86:
			screen.switchPanel(14, true);
			break;
		case 109:
			// Uses a new Connection to the configured server instead of the application's
			// connection.
			f = Connection.fields((String) request(new Connection(AppConfig.getInstance().getServerUrl()),
					"forgot&email=" + Connection.encode(text(screen.getPanel(14).getPanel(), "email"))).elementAt(0));
			popup.addItem(new MessageBox("forgot", "ok".equals(f[0]) ? "PW_SENT" : "PW_UNKNOWN", 0, this, null));
			break;
		case 64:
			ScreenMetrics add = screen.findSettingsScreen("addaccount_ea");
			// The network is the name of the chosen AccountType.
			Vector lines = request(app.getConnection(), "addaccount&network=" + ((AccountType) ((ChoiceItem) add.findChild("provider")).getMenu().getSelectedValue()).getName()
					+ "&address=" + Connection.encode(text(add, "username")) + "&pass=" + Connection.encode(text(add, "password")));
			// When field 1 of the first line is unsupported, the not-supported panel shows.
			// Otherwise the lines after the first are handled as sign-in handles its extra lines,
			// and a reply of one line alone shows LOGIN_FAILED.
			if ("unsupported".equals(Connection.fields((String) lines.elementAt(0))[1])) {
				screen.setAndShow("settings_accounts", "nw_not_sup");
				break;
			}
			for (int i = 1; i < lines.size(); i++) {
				app.getConnection().handle(Connection.fields((String) lines.elementAt(i)));
			}
			screen.setAndShow("settings_accounts", "settings_accounts_main");
			if (lines.size() == 1) {
				popup.addItem(new MessageBox("addaccount", "LOGIN_FAILED", 0, this, null));
			}
			break;
		case 69:
		case 74:
		case 116:
		case 117:
			ScreenMetrics edit = screen.findSettingsScreen("edit_ralnerex");
			// Event 116 stops when the two passwords differ. A new non-empty password is stored in
			// the session and the SessionStore before it is sent. Event 74 sends the edit_network
			// password for the account chosen in command, and events 69 and 117 only go back.
			if (e.getId() == 116 && !text(edit, "password").equals(text(edit, "password2"))) {
				popup.addItem(new MessageBox("edit", "PW_DIFFER", 0, this, null));
				break;
			}
			if (e.getId() == 116 && text(edit, "password").length() > 0) {
				app.getSession().setPassword(text(edit, "password"));
				SessionStore.getInstance().store(app.getSession());
			}
			if (e.getId() == 74 || e.getId() == 116) {
				app.getConnection().send(e.getId() == 74 ? "editaccount&account=" + Connection.encode(editing.getAddress()) + "&pass=" + Connection.encode(text(screen.findSettingsScreen("edit_network"), "password"))
						: "setaccount&pass=" + Connection.encode(text(edit, "password")) + "&email=" + Connection.encode(text(edit, "email"))
						+ "&newsletter=" + (((CheckItem) edit.findChild("newsletter")).isChecked() ? 1 : 0));
			}
			screen.setAndShow("settings_accounts", "settings_accounts_main");
			break;
		case 82:
			screen.setAndShow("settings_accounts", "addaccount_ea");
			break;
		case 71:
			ScreenMetrics presence = screen.findSettingsScreen("edit_presence");
			// The chosen presence value must be a String, since sendStatus casts it.
			sendStatus(((ChoiceItem) presence.findChild("presence")).getMenu().getSelectedValue(), text(presence, "message"));
			screen.showContactList();
			break;
		case 72:
			// Cancel returns to the accounts list when editing a network account, else to the
			// contacts.
			if (screen.isSettingsPanel("edit_network")) {
				screen.setAndShow("settings_accounts", "settings_accounts_main");
			} else {
				screen.showContactList();
			}
			break;
		case 73:
			app.cancelSignIn();
			screen.switchPanel(10, true);
			break;
		case 77:
			screen.switchPanel(10, true);
			break;
		case 95:
			((ImageMessage) screen.getFocused()).load();
			screen.refreshSoftKeys();
			break;
		case 119:
			((LifestreamDetails) screen.findContactsScreen("lifestream_details").findChild("details")).setPost((LifestreamPost) e.getData());
			screen.setItemTextAndShow("lifestream", "lifestream_details", true);
			break;
		case 120:
			screen.setItemTextAndShow("lifestream", "lifestream_main", true);
			break;
		case 102:
			// The same back event serves the about panel 3, which returns to the saved panel, and
			// the about page inside the settings.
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
	 * A command item's command, by name; an account row edits the account.
	 */
	private void command(StatusEvent e) {
		// An Account in the data always wins over the label: it becomes editing and opens that
		// account's editor.
		String name = e.getLabel();
		if (e.getData() instanceof Account) {
			editing = (Account) e.getData();
			// For the SYSTEM account the details are fetched first: field 1 fills the e-mail, and
			// a field 2 of "1" checks the newsletter. A failed fetch shows NOSERVER and opens
			// nothing.
			if (editing.getType() == AccountType.SYSTEM) {
				String[] f = Connection.fields((String) request(editing.getConnection(), "getaccount").elementAt(0));
				if (!"ok".equals(f[0])) {
					screen.getPopup().addItem(new MessageBox("edit", "NOSERVER", 0, this, null));
					return;
				}
				ScreenMetrics edit = screen.findSettingsScreen("edit_ralnerex");
				((TextField) edit.findChild("email")).setText(f[1]);
				((CheckItem) edit.findChild("newsletter")).setChecked("1".equals(f[2]));
				screen.setAndShow("settings_accounts", "edit_ralnerex");
				screen.unlockEditAccount(0);
			} else {
				screen.setAndShow("settings_accounts", "edit_network");
			}
		} else if ("edit_acc".equals(name)) {
			quickTexts(true);
			screen.setItemTextAndShow("contactstree", "quicktexts", true);
		} else if ("add_account".equals(name)) {
			screen.setAndShow("settings_accounts", "addaccount_ea");
		} else if ("signup".equals(name)) {
			Panel p = screen.getPanel(9).getPanel();
			// An empty username or password gives EMPTY_USERNAME before the two passwords are
			// compared; e.g. an empty name with mismatched passwords reports EMPTY_USERNAME.
			String message = text(p, "username").length() == 0 || text(p, "password").length() == 0 ? "EMPTY_USERNAME"
					: !text(p, "password").equals(text(p, "password2")) ? "PW_DIFFER" : null;
			if (message != null) {
				screen.getPopup().addItem(new MessageBox("signup", message, 0, this, null));
				return;
			}
			// The fields stay locked while the sign-up runs, and unlockSignup frees them on
			// failure in signIn or on events 62/70.
			screen.lockSignupFields(0);
			screen.switchPanel(11, true);
			AppHolder.getInstance().signIn(text(p, "username"), text(p, "password"), "signup&user=" + Connection.encode(text(p, "username"))
					+ "&pass=" + Connection.encode(text(p, "password")) + "&email=" + Connection.encode(text(p, "email"))
					+ "&birthdate=" + Connection.encode(text(p, "birthdate")));
		} else if ("language".equals(name)) {
			// A null languageFile makes the thread started below fetch the list; the old options
			// are removed first so the list is not shown twice.
			languages = new LanguageLoader();
			languageFile = null;
			((ChoiceItem) screen.getPanel(7).getPanel().findChild("language")).getMenu().removeAll();
			screen.switchPanel(7, true);
			new Thread(this).start();
		} else if ("about".equals(name)) {
			about((TextItem) screen.findSettingsScreen("aboutpanel").findChild("text"));
			screen.setAndShow("settings_general", "aboutpanel");
		}
	}

	/**
	 * Fetches the list of languages, or downloads the chosen one.
	 */
	public void run() {
		// A chosen file means event 51 started this thread, so the language is downloaded and
		// onResult reports the end.
		if (languageFile != null) {
			languages.downloadLanguage(this, languageFile, this);
			return;
		}
		AppSettings s = AppSettings.getInstance();
		languages.setQueryParams(System.getProperty("microedition.platform"), s.getProperty("MIDlet-Version"), "-6", "-7");
		try {
			languages.fetchLanguageList(this);
		} catch (Exception e) {
			screen.getPopup().addItem(new MessageBox("languages", "NOSERVER", 0, this, null));
		}
		ChoiceItem choice = (ChoiceItem) screen.getPanel(7).getPanel().findChild("language");
		for (int i = 0; i < languages.getNames().size(); i++) {
			choice.getMenu().addOption((String) languages.getNames().elementAt(i));
		}
		screen.focus(choice);
	}

	/**
	 * Shows the progress of a language download on panel 7 or 8.
	 */
	public void setProgress(int percent) {
		// The progress item is looked up on whichever panel is current; when that panel has none,
		// the percentage is dropped.
		TextItem progress = (TextItem) screen.getPanel(screen.getCurrentPanel()).getPanel().findChild("progress");
		if (progress != null) {
			progress.setText(percent + "%");
		}
	}

	/**
	 * A choice was made (the network chosen on panel 18 leads to the add-account screen),
	 * or the language download ended: 21 installed, 22 failed, 23 too large.
	 */
	public void onResult(StatusEvent e) {
		// A ChoiceItem source is a selection, and only on panel 18 does it lead anywhere: its
		// index is copied to the provider choice of the add-account screen, which then opens.
		if (e.getSource() instanceof ChoiceItem) {
			if (screen.getCurrentPanel() == 18) {
				((ChoiceItem) screen.findSettingsScreen("addaccount_ea").findChild("provider")).setSelectedIndex(((ChoiceItem) e.getSource()).getMenu().getSelectedIndex());
				screen.setAndShow("settings_accounts", "addaccount_ea");
			}
			return;
		}
		screen.setAndShow("settings_general", "settings_general_main");
		// Result 21 returns silently; any other shows a failure, with 23 getting its own message.
		if (e.getId() != 21) {
			screen.getPopup().addItem(new MessageBox("language", e.getId() == 23 ? "LANG_TOO_LARGE" : "LANG_FAILED", 0, this, null));
		}
	}

	/**
	 * Writes the controls of the general settings into Settings, saves and applies them; sends the status.
	 */
	private void saveSettings(AppHolder app) {
		Settings settings = app.getSettings();
		Vector items = screen.findSettingsScreen("settings_general_main").getItems();
		for (int i = 0; i < items.size(); i++) {
			Object o = items.elementAt(i);
			if (o instanceof SoundItem) {
				// Each control is stored under its string form as the key: a sound item by its
				// level, a choice by its index, a check item as 1 or 0.
				settings.setValue(o.toString(), ((SoundItem) o).getLevel());
			} else if (o instanceof ChoiceItem) {
				settings.setValue(o.toString(), ((ChoiceItem) o).getMenu().getSelectedIndex());
			} else if (o instanceof CheckItem) {
				settings.setValue(o.toString(), ((CheckItem) o).isChecked() ? 1 : 0);
			}
		}
		settings.saveSettings();
		ScreenMetrics ea = screen.findSettingsScreen("settings_ea_main");
		// The status and custom message come from the EA settings screen and are sent on every
		// save, changed or not.
		sendStatus(((ChoiceItem) ea.findChild("status")).getMenu().getSelectedValue(), text(ea, "custom"));
		TextField nick = (TextField) ea.findChild("nick");
		// The nickname is sent only when the field was modified, and only to accounts whose type
		// supports nicknames.
		for (int i = 0; nick.isModified() && i < app.getAccounts().size(); i++) {
			Account a = (Account) app.getAccounts().elementAt(i);
			if (a.getType().supportsNickname()) {
				a.setTitle(nick.getText());
				app.getConnection().send("editaccount&account=" + Connection.encode(a.getAddress()) + "&nick=" + Connection.encode(a.getTitle()));
			}
		}
		if (settings.isLifestreamEnabled()) {
			LifestreamManager.getInstance().save();
		}
		// Applying comes last, so the sound, colours and list order use the values just saved.
		applySettings();
	}

	/**
	 * Keeps the status message in the session and sends it with the presence to the server.
	 */
	private static void sendStatus(Object presence, String message) {
		// Needs a session and a connection. The presence goes out unencoded, while the message is
		// encoded.
		AppHolder app = AppHolder.getInstance();
		app.getSession().setStatusMessage(message);
		app.getSession().setPresence((String) presence);
		app.getConnection().send("status&presence=" + presence + "&message=" + Connection.encode(message));
	}

	/**
	 * Applies the settings: sound volume, vibration, colours and the contact list's order.
	 */
	void applySettings() {
		Settings s = AppHolder.getInstance().getSettings();
		SoundManager.getInstance().setVolume(s.getSound());
		SoundManager.getInstance().setVibrateRequested(s.isVibra());
		screen.refreshBackgroundAgain();
		if (screen.getContactList() != null) {
			// The contact list may not exist yet, hence the null check.
			screen.getContactList().configure(s.getSortBy(), s.getShowBy(), s.isHideOffline());
		}
	}

	/**
	 * Shows a chat node of the navigator on the canvas, its last message focused.
	 */
	private void showChat(Node node) {
		// The canvas is made current first, since the chat may be opened from another displayable;
		// the last selected item gets the focus, else the node itself.
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(AppHolder.getInstance().getCanvas());
		screen.setItemTextAndShow("contactstree", "contactstree_main", false);
		screen.getNavigator().setCurrent(node);
		screen.switchPanel(0, false);
		screen.focus(node.getSelected() != null ? node.getSelected() : node);
	}

	/**
	 * The account that contact commands act on: the chat's, the selected contact's, else the first IM account.
	 */
	private Account account() {
		Node node = screen.getNavigator().getCurrent();
		Object item = screen.getContactList().getSelectedItem();
		if (node.getOwner() instanceof ChatSession) {
			return ((ChatSession) node.getOwner()).getAccount();
		}
		Vector accounts = AppHolder.getInstance().getAccounts();
		// The ralnerex account comes first in the list, so index 1 is the first IM account;
		// Math.min falls back to index 0 when it is the only account.
		return item instanceof Contact ? ((Contact) item).getAccount() : (Account) accounts.elementAt(Math.min(1, accounts.size() - 1));
	}

	/**
	 * Fills the quick-text fields from Settings, or keeps their texts there.
	 */
	private void quickTexts(boolean fill) {
		Settings settings = AppHolder.getInstance().getSettings();
		Vector rows = screen.findContactsScreen("quicktexts").getItems();
		StringBuffer sb = new StringBuffer();
		// Five newlines are added so that rows past the stored lines read as empty; e.g. "hi\nbye"
		// fills "hi", "bye", then empty rows.
		String stored = settings.getQuickTexts() + "\n\n\n\n\n";
		// start moves to just past the next newline, so row i reads stored line i.
		for (int i = 0, start = 0; i < rows.size(); i++, start = stored.indexOf('\n', start) + 1) {
			TextField row = (TextField) rows.elementAt(i);
			if (fill) {
				row.setText(stored.substring(start, stored.indexOf('\n', start)));
				// FIRE takes the centre key (insert); EDIT opens the editor
				row.setMode(2);
			}
			// Both modes rebuild the text from all rows and save it, so filling also writes the
			// stored texts back.
			sb.append(i == 0 ? "" : "\n").append(row.getText());
		}
		settings.setQuickTexts(sb.toString());
		settings.saveSettings();
	}

	/**
	 * Makes the sign-up fields editable again.
	 */
	void unlockSignup() {
		// Sets every text field of the sign-up panel 9 back to mode 0, undoing lockSignupFields.
		Vector items = screen.getPanel(9).getPanel().getItems();
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof TextField) {
				((TextField) items.elementAt(i)).setMode(0);
			}
		}
	}

	/**
	 * Assumes the named child is a TextField.
	 */
	private static String text(ScreenMetrics screen, String field) {
		return ((TextField) screen.findChild(field)).getText();
	}

	/**
	 * The lines of the server's reply; an error line when it cannot be reached.
	 */
	private static Vector request(Connection c, String command) {
		// Any IOException becomes a one-line error reply, so callers can always read element 0 and
		// see a first field other than ok.
		try {
			return c.request(command);
		} catch (IOException e) {
			Vector v = new Vector();
			v.addElement("error\tnoserver");
			return v;
		}
	}

	private void about(TextItem text) {
		AppSettings s = AppSettings.getInstance();
		// The about text is followed by the version label and the MIDlet version from the JAD.
		text.setText(s.text("%TXT_ABOUT_TEXT%") + "\n" + s.text("%TXT_VERSION%") + " " + s.getProperty("MIDlet-Version"));
	}
}
