/*
 * The root screen of the messenger UI: it owns the header, the soft-key bar, a popup stack and one
 * PanelEntry per key in PANEL_KEYS, and it shows one entry at a time, chosen by its index in
 * currentPanel. Key and pointer input goes first to the soft keys and the popup, then to the
 * header or the focused panel, and refreshSoftKeys rebuilds the key labels from the current panel
 * and focus after each call to focus(). Chat sessions live in the chats vector and as nodes in the
 * navigator; addMessage and addOfflineMessage add messages to them. init must run after the
 * constructor, and createContactTree must run before the navigator or contact list is used. The
 * lock taken from the app is shared by painting, key handling and contact rebuilds, and signOut
 * starts a deadline that paint polls in order to exit.
 */
package unnamed;

import com.ralnerex.messenger.AccountType;
import com.ralnerex.messenger.AppHolder;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.EventDispatcher;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.Presence;
import com.ralnerex.messenger.Session;
import com.ralnerex.messenger.SessionStore;
import com.ralnerex.messenger.Settings;
import com.ralnerex.messenger.SoundManager;
import com.ralnerex.messenger.Timestamp;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Panel
{
	/**
	 * Array position is the panel index used everywhere else: 0 is "tab", 2 "settings", 3
	 * "aboutpanel", 9 "ea_signup", 10 "ea_signin", 18 "addaccount_nli" and 25 "helppanel".
	 * Reordering or inserting keys shifts those numbers and breaks every hard-coded switchPanel
	 * argument and every case in refreshSoftKeys.
	 */
	private static final String[] PANEL_KEYS =
	{
	    "tab", "edittext","settings","aboutpanel","log","send_sms","ct_inprogress", "lang", "langinstall", "ea_signup", "ea_signin", "creating_ea", "signing_in_ea", "login_failed", "ea_forgot", "dp_view", "emodl_check", "emodl_sure", "addaccount_nli", "ct_failed", "takepicture", "keytest_warning", "keytest_left", "keytest_right", "startup", "helppanel"
	};

	/**
	 * Holds one entry per PANEL_KEYS item at the same index; the array is allocated in the
	 * constructor but only filled by init, so every lookup before init gets null.
	 */
	private final PanelEntry[] panelEntries;
	/**
	 * -1 means no panel is shown; focus and focusNext check for it, but pointerEvent and
	 * setDisconnected index panelEntries with it directly, so they need switchPanel to have run
	 * first.
	 */
	private int currentPanel = -1;
	/**
	 * The value currentPanel had before the last switchPanel; refreshSoftKeys uses 2 here to give
	 * the quicktexts screen a different key layout when it was opened from settings.
	 */
	private int previousPanel;
	private final Vector chats;
	private InputScreen inputScreen;
	private AccountsScreen accountsScreen;
	private final AppHolder app;
	/**
	 * The panel of the entry shown, sized and painted by this class; paint calls it
	 * unconditionally, so it must be set by a switchPanel to any index other than 1, which returns
	 * before assigning it.
	 */
	private Panel activePanel;
	/**
	 * The tab panel (entry 0) as a MenuPanel; assigned only in createContactTree, so addChat,
	 * addMessage and isLifestreamPanel need that call first.
	 */
	private MenuPanel navigator;
	private ContactTree contactList;
	/**
	 * The child that receives keys first; focus() only accepts panels inside the current entry,
	 * while createContactTree, clearFocus and signOut assign it directly.
	 */
	private Panel focused;
	/**
	 * Set by focus() to the panel that lost focus, so a Scrollable still pending there can be
	 * handed to FocusManager.
	 */
	private Panel previousFocus;
	private LifestreamPanel lifestreamPanel;
	/**
	 * Deadline on the Device.now() clock set by signOut; -1 means no sign-out is running, and any
	 * other value makes paint draw only the wait view.
	 */
	private int exitAt = -1;
	private int forceExitAt = -1;
	private ProgressView waitView;
	/**
	 * Text queued by setPendingText and added to pendingTarget on the next paint, under the lock,
	 * as a message from the chat's account.
	 */
	private String pendingText;
	private Node pendingTarget;
	private Image backdrop;
	/**
	 * The app-wide lock; paint, handleKey, refreshContacts and rebuildBackground all synchronize
	 * on it, so code holding it must not wait on those paths.
	 */
	private final Object lock;

	// about panel specific
	private int aboutTapCount = 0;
	/**
	 * The about text before connection details were appended; non-null exactly while the details
	 * are shown, which is how the next triple press knows to restore it.
	 */
	private String aboutText;
	/**
	 * While true, refreshSoftKeys shows only the connect and cancel keys, unless a popup supplies
	 * its own keys.
	 */
	private boolean disconnected = false;
	private final SoftKeys softKeys;
	private final Header header;
	private final ScreenStack popup;
	/**
	 * One-shot flag: the next focus() call that really moves focus skips scheduling the previous
	 * Scrollable and then clears it; a call that is rejected leaves it set.
	 */
	private boolean suppressFocus;
	
	/**
	 * Static and shared by all instances; while it is non-null, pointerEvent sends event types 2
	 * and 3 straight to it, and a type 1 event clears it.
	 */
	public static PointerTarget dragTarget = null;

	/**
	 * Builds the soft keys, header and popup stack with this screen as their parent, attaches this
	 * screen to the event dispatcher and registers it with AppSettings; the panel entries
	 * themselves are created later by init.
	 */
	public MainScreen(final AppHolder app)
	{
		super(null);
		setFocusable(false);
		this.app = app;
		this.lock = app.getLock();
		softKeys = new SoftKeys(this, app);
		header = new Header(this);
		popup = new ScreenStack(this);
		((EventDispatcher) app.getEventHandler()).attach(this, null, null);
		chats = new Vector();
		panelEntries = new PanelEntry[PANEL_KEYS.length];

		AppSettings.getInstance().register(this);
	}

	public SoftKeys getSoftKeys()
	{
		return softKeys;
	}

	/**
	 * Order matters: entries are created first because every later step looks up items inside
	 * them, the background needs the settings root's tab height, and currentPanel and
	 * previousPanel are reset to -1 at the end, so nothing is shown until a switchPanel call.
	 */
	public void init()
	{
		final EventHandler handler = app.getEventHandler();

		for (int i = 0; i < PANEL_KEYS.length; i++)
		{
			panelEntries[i] = new PanelEntry(PANEL_KEYS[i], handler);
		}

		// Entry 2 is "settings"; its root menu is the tree the vibra, status and lifestream
		// adjustments below edit.
		final MenuPanel root = (MenuPanel) panelEntries[2].getPanel();
		if (!SoundManager.getInstance().isVibrateSupported())
		{
			// Only the child found by name is removed; syncSettings null-checks "vibra", so the
			// settings still sync when the item is gone.
			final CheckItem vibra = (CheckItem) root.findChild("vibra");
			vibra.getContent().removeItem(vibra);
		}

		// The status choice is rebuilt from Presence.filter(null): every presence except OFFLINE
		// becomes an option by name, and ONLINE is selected if it appears, so the list never
		// offers going offline.
		final ChoiceItem status = (ChoiceItem) findSettingsScreen("settings_ea_main").findChild("status");
		status.getMenu().removeAll();

		final CommandItem editQuicktexts = (CommandItem) findSettingsScreen("settings_general_main").findChild("edit_quicktexts");
		editQuicktexts.setAction(new ActionEvent("edit_acc", 1));

		for (final Enumeration e = Presence.filter((AccountType) null); e.hasMoreElements();)
		{
			final Presence p = (Presence) e.nextElement();
			if (p != Presence.OFFLINE)
			{
				status.getMenu().addOption(p.getName());
				if (p == Presence.ONLINE)
				{
					status.select(p.getName());
				}
			}
		}

		// The input screen is built once here; switchPanel(1) hands the display to it, and
		// addMessage checks it for incoming text.
		inputScreen = new InputScreen(handler, app.getContactList());

		((ChoiceItem) findSettingsScreen("addaccount_ea").findChild("provider")).refresh();
		((ChoiceItem) panelEntries[18].getPanel().findChild("provider")).refresh();

		final SubMenu settingsAccounts = (SubMenu) root.findSettingsChild("settings_accounts");
		// The accounts screen wraps the "settings_accounts_main" screen and is also given to the
		// app, which makes it reachable outside this class.
		accountsScreen = new AccountsScreen(app, settingsAccounts.findScreen("settings_accounts_main"));
		app.setAccountsScreen(accountsScreen);

		// Lifestreams stay in the menus only when the property is exactly "1"; otherwise the loop
		// removes any top-level root item named "settings_lifestreams" and any SubMenu that
		// contains a screen of that name.
		if ("1".equals(AppSettings.getInstance().getProperty("lifestream")))
		{
			LifestreamManager.getInstance().setView(findSettingsScreen("settings_lifestreams_main"));
		}
		else
		{
			// hide lifestreams from menus
			final String toHide = "settings_lifestreams";
			final Vector children = root.getItems();
			for (int j = 0; j < children.size(); j++)
			{
				final Node node = (Node) children.elementAt(j);
				if (toHide.equals(node.toString()))
				{
					children.removeElementAt(j);
				}
				else
				{
					if (node instanceof SubMenu)
					{
						if (((SubMenu) node).findScreen(toHide) != null)
						{
							children.removeElementAt(j);
						}
					}
				}
			}
		}

		// Built after the entries exist, because the gradient height includes the settings root's
		// tab height.
		rebuildBackground();

		ScreenRegistry.registerScreen(this);

		// the sign-up panel starts on the username field
		panelEntries[9].setFocus(panelEntries[9].getPanel().findChild("username"));
		// Cleared so the first switchPanel records -1 as the previous panel and does not save a
		// focus into any entry.
		previousPanel = -1;
		currentPanel = -1;
	}

	/**
	 * Needs createContactTree to have run, as contactList is null before it; the lock keeps the
	 * rebuild from overlapping a paint or key event.
	 */
	public void refreshContacts()
	{
		synchronized (lock)
		{
			contactList.rebuild();
		}
	}

	/**
	 * Header first, because the panel height is derived from it: Device.height() minus header
	 * height minus soft-key bar height, so 320 - 40 - 30 gives a 250-pixel panel. The popup stack
	 * is laid out last so it sits on the new sizes.
	 */
	public void relayout()
	{
		header.relayout();

		rebuildBackground();

		softKeys.relayout();

		if (activePanel != null)
		{
			activePanel.setWidth(Device.width());
			activePanel.setHeight(Device.height() - header.getHeight() - softKeys.getBarHeight());
			activePanel.invalidate();
		}
		popup.relayout();
	}
	/**
	 * Routing order: an active drag target, then soft keys, then popup, then header expand and
	 * collapse, then taps in the soft-key bar area, and last the current panel with coordinates
	 * made local to it.
	 */
	public void pointerEvent(int x, int y, int type)
	{
		if (dragTarget != null && (type == 3 || type == 2))
		{
			// Screen coordinates become target-local content coordinates by adding the target's
			// scroll offsets, so a drag keeps going to the same target even after leaving its
			// bounds.
			dragTarget.pointerEvent(dragTarget.toLocalX(x) + dragTarget.getScrollX(), dragTarget.toLocalY(y) + dragTarget.getScrollY(), type);
			return;
		}

		//Reset target
		if (type == 1)
		{
			dragTarget = null;
		}

		// Short-circuit evaluation means the popup never sees an event the soft keys consumed.
		if (softKeys.handlePointer(x, y, type) || popup.handlePointer(x, y, type))
		{
			return;
		}

		//Show/hide header
		if (header.isVisible())
		{
			// A press in the band between the header and the soft-key bar while the expanded
			// header owns input: other event types are dropped, and type 1 collapses the header,
			// reactivates the list and then falls through to normal handling.
			if (y >= header.getHeight())
			{
				if (header.isExpanded() && this.focused == contactList && y < Device.height() - softKeys.getBarHeight())
				{
					if (type != 1)
					{
						return;
					}
					header.setExpanded(false);
					contactList.setActive(true);
					refreshSoftKeys();
				}
			}
		}

		if (header.isVisible())
		{
			if (y < header.getHeight())
			{
				// With the contact list focused, any event in the header band returns here: type 3
				// on an expanded header is sent to it as action 8, and type 3 on a collapsed
				// header expands it and deactivates the list.
				if (this.focused == contactList)
				{
					if (header.isExpanded())
					{
						if (type == 3 && header.isExpanded() && header.isVisible())
						{
							header.handleAction(8);
						}
					}
					else if (type == 3)
					{
						header.setExpanded(true);
						contactList.setActive(false);
						refreshSoftKeys();
					}
					return;
				}
			}
		}

		boolean processEvent = true;

		// A type 1 press strictly inside the soft-key bar area is sent as action 8 to the expanded
		// header or the focused panel, and their return value decides whether the panel below also
		// gets the event.
		if (y > Device.height() - softKeys.getBarHeight() && type == 1)
		{
			if (header != null && header.isExpanded())
			{
				processEvent = header.handleAction(8);
			}
			else if (this.focused != null)
			{
				processEvent = focused.handleKey(-1, 8);
			}
		}


		if (processEvent)
		{
			// Coordinates are shifted by the panel's posX and posY so the current entry's panel
			// receives them relative to its own origin.
			panelEntries[currentPanel].getPanel().pointerEvent(x - panelEntries[currentPanel].getPanel().posX, y - panelEntries[currentPanel].getPanel().posY, type);
		}
	}

	/**
	 * Rebuilds all three soft keys from scratch: a popup may take over completely, disconnection
	 * overrides everything else, and the switch then chooses keys from the current panel index and
	 * the active sub-screen. A focused ExtraItem replaces slot 1 at the end whatever the panel
	 * set.
	 */
	public void refreshSoftKeys()
	{
		softKeys.clear();

		//If current panel is a popup, let the current popup decide what to do
		if (popup.hasContent())
		{
			if (popup.updateSoftKeys(softKeys))
			{
				return;
			}
		}

		if (disconnected)
		{
			softKeys.set(0, resources.text("%TXT_CONNECT%"), 55, null);
			softKeys.set(2, resources.text("%TXT_CANCEL%"), 56, null);
			return;
		}

		StatusEvent[] statusEvs = null;
		Node node;

		// Panel indices with no case, such as 1, 5, 16 and 24, leave the bar empty apart from the
		// ExtraItem check at the end.
		switch (currentPanel)
		{
		case 0:

			boolean online = app.isOnlineMode();

			// The header follows the app's current session every time the tab panel's keys are
			// rebuilt.
			header.setSession(app.getSession());

			//top level
			if (isContactsPanel("contactstree_main"))
			{
				if (header.isExpanded())
				{
					//If header panel is open
					softKeys.set(1, resources.text("%TXT_EDIT%"), -1, null);
					softKeys.set(0, resources.text("%TXT_QUIT%"), 3, null);
					break;
				}
				else
				{ //If contact panel is open
					final Item item = contactList.getSelectedItem();
					final boolean showMinimize = resources.getProperty("minimize").equals("1");

					if ((item instanceof GroupItem) || (item instanceof ExtraItem))
					{

						// The array is sized by counting the same conditions that fill it below,
						// so each condition must change in both places. Example: online, SMS off,
						// minimize on gives 1 + 0 + 1 + 2 = 4 entries: add buddy, minimize, help,
						// quit.
						int itemsSize = (online ? 1 : 0) + (Features.isSmsEnabled() ? 1 : 0)
								+ (showMinimize ? 1 : 0) + 2;

						statusEvs = new StatusEvent[itemsSize];

						int z = 0;

						if (online)
						{
							statusEvs[z++] = new StatusEvent(this, 33, resources.text("%TXT_ADD_BUDDY%"));
						}

						if (Features.isSmsEnabled())
						{
							statusEvs[z++] = new StatusEvent(this, 46, resources.text("%TXT_SMSAFRIEND%"));
						}

						if (showMinimize)
						{
							statusEvs[z++] = new StatusEvent(this, 57, resources.text("%TXT_MINIMIZE%"));
						}

						statusEvs[z++] = new StatusEvent(this, 110, resources.text("%TXT_HELP%"));
						statusEvs[z] = new StatusEvent(this, 3, resources.text("%TXT_QUIT%"));

						softKeys.set(0, resources.text("%TXT_OPTIONS%"), -1,
								statusEvs);

						if (item instanceof ExtraItem)
						{
							softKeys.set(1, resources.text("%TXT_VISITAD%"), 106, null);
						}
						else
						{
							final GroupItem group = (GroupItem) item;

							final int count = group.size();

							// groups with visible contacts can be opened or closed
							if (count - (contactList.isHidingOffline() ?
									group.getOfflineCount() : 0) != 0)
							{
								softKeys.set(1, resources.text(group.isOpen() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), 15,
										null);
							}
							else
							{
								softKeys.set(1, null, -1, null);
							}
						}
					}
					else if (item instanceof Contact)
					{

						final Contact contact = (Contact) item;
						final boolean canInvite = (contact.getAccount().getType().supportsConference() &&
								contact.getPresence() != Presence.OFFLINE);
						final boolean canBlock = contact.getAccount().getType().supportsBlocking();
						final boolean canChat = contact.getAccount().getType().supportsOfflineMessages();
						// Text messaging replaces chat only when the account type cannot store
						// offline messages, SMS is enabled and the contact is offline.
						boolean messageSend = !canChat && Features.isSmsEnabled();
						messageSend = messageSend && contact.getPresence() == Presence.OFFLINE;
						final boolean canDelete = contact.getAccount().getType().supportsDelete();

						// Three fixed entries (view profile, help, quit) plus one per true flag.
						// Example: online, can block and can delete, with everything else false,
						// gives 3 + 1 + 1 + 1 = 6.
						int itemsSize = 3 + (online ? 1 : 0) + (messageSend ? 1 : 0)
								+ (canInvite ? 1 : 0) + (canBlock ? 1 : 0) + (canDelete ? 1 : 0) + (Features.isSmsEnabled() ? 1 : 0) + (showMinimize ? 1 : 0);

						statusEvs = new StatusEvent[itemsSize];

						int z = 0;

						statusEvs[z++] = new StatusEvent(this, 26, resources.text("%TXT_VIEW_PROFILE%"), contact);

						if (messageSend)
						{
							statusEvs[z++] = new StatusEvent(this, 96, resources.text("%TXT_SEND_TEXT_MESSAGE%"),
									contact);
						}

						if (canInvite)
						{
							statusEvs[z++] = new StatusEvent(this, 31, resources.text("%TXT_STARTCONFERENCE%"));
						}

						if (online)
						{
							statusEvs[z++] = new StatusEvent(this, 33, resources.text("%TXT_ADD_BUDDY%"));
						}

						if (canBlock)
						{
							statusEvs[z++] = new StatusEvent(this, 35, resources.text(contact.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"),
									contact);
						}

						if (canDelete)
						{
							statusEvs[z++] = new StatusEvent(this, 34, resources.text("%TXT_DELETE%"),
									contact);
						}

						if (Features.isSmsEnabled())
						{
							statusEvs[z++] = new StatusEvent(this, 46, resources.text("%TXT_SMSAFRIEND%"));
						}

						if (showMinimize)
						{
							statusEvs[z++] = new StatusEvent(this, 57, resources.text("%TXT_MINIMIZE%"));
						}

						statusEvs[z++] = new StatusEvent(this, 110, resources.text("%TXT_HELP%"));
						statusEvs[z] = new StatusEvent(this, 3, resources.text("%TXT_QUIT%"));

						softKeys.set(0, resources.text("%TXT_OPTIONS%"), -1,
								statusEvs);

						StatusEvent[] statusEvsCont = null;

						boolean hasChat = false;
						// The chat key is offered unless text messaging replaced it; an offline
						// contact gets it only when its account takes offline messages, and with
						// SMS also enabled the key carries a two-entry list of offline message and
						// text message.
						if (!messageSend)
						{
							if (contact.getPresence() == Presence.OFFLINE)
							{
								if (Features.isSmsEnabled() && canChat)
								{
									statusEvsCont = new StatusEvent[2];
									statusEvsCont[0] = new StatusEvent(this, 78,
											resources.text("%TXT_SEND_OFFLINE_MESSAGE%"), contact);
									statusEvsCont[1] = new StatusEvent(this, 96,
											resources.text("%TXT_SEND_TEXT_MESSAGE%"), contact);
									hasChat = true;
								}
								else if (canChat)
								{
									hasChat = true;
								}
							}
							else
							{
								hasChat = true;
							}
						}

						if (hasChat)
						{
							softKeys.set(1, resources.text("%TXT_CHAT%"), -1, statusEvsCont);
						}
					}
					else
					{
						softKeys.set(0, resources.text("%TXT_QUIT%"), 3, null);
					}

					softKeys.set(2, resources.text("%TXT_SETTINGS%"), 14,
							null);
					break;
				}
			}
			else if (isContactsPanel("emoselect"))
			{
				final EmoticonList el = (EmoticonList) findContactsScreen("emoselect");

				if (el.needsDownload())
				{
					softKeys.set(1, resources.text("%TXT_DOWNLOAD%"), -1, null);
				}
				else
				{
					softKeys.set(1, resources.text(el.getTarget() == null ? "%TXT_INSERT%" : "%TXT_SEND%"), 16, null);
				}

				softKeys.set(2, resources.text("%TXT_BACK%"), 17, null);
				break;
			}
			else if (isContactsPanel("quicktexts"))
			{
				// Quicktexts reached from settings (previous panel 2) are only edited, so the
				// insert action is left out.
				if (previousPanel == 2)
				{
					softKeys.set(1, resources.text("%TXT_EDIT%"), 80, null);
					softKeys.set(2, resources.text("%TXT_BACK%"), 25, null);
				}
				else
				{
					softKeys.set(0, resources.text("%TXT_EDIT%"), 80, null);
					softKeys.set(1, resources.text("%TXT_INSERT%"), 24, null);
					softKeys.set(2, resources.text("%TXT_BACK%"), 25, null);
				}

				break;
			}
			else if (isContactsPanel("profile"))
			{

				final ProfileItem item = (ProfileItem) findContactsScreen("profile").findChild("picture");
				final Contact contact = item.getContact();

				final boolean canBlock = contact.getAccount().getType().supportsBlocking();
				final boolean canDelete = contact.getAccount().getType().supportsDelete();
				// Options appear only when the profile's account supports blocking or deleting;
				// with neither, slot 0 stays empty.
				int itemsSize = (canBlock ? 1 : 0) + (canDelete ? 1 : 0);
				boolean hasOptions = itemsSize > 0;

				if (hasOptions)
				{
					statusEvs = new StatusEvent[itemsSize];

					int z = 0;

					if (canBlock)
					{
						statusEvs[z++] = new StatusEvent(this, 35, resources.text(contact.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"),
								contact);
					}

					if (canDelete)
					{
						statusEvs[z++] = new StatusEvent(this, 34, resources.text("%TXT_DELETE%"),
								contact);
					}
				}

				if (hasOptions)
				{
					softKeys.set(0, resources.text("%TXT_OPTIONS%"), -1, statusEvs);
				}

				softKeys.set(2, resources.text("%TXT_BACK%"), 27, null);
				break;
			}
			else if (isContactsPanel("add_buddy"))
			{
				final TextField username = (TextField) findContactsScreen("add_buddy").findChild("username");
				// The add action appears only once the username field has some text.
				if (username.getEditor().getText().length() > 0)
				{
					softKeys.set(0, resources.text("%TXT_ADD%"), 20, null);
				}

				softKeys.set(1, resources.text("%TXT_EDIT%"), -1, null);
				softKeys.set(2, resources.text("%TXT_BACK%"), 21, null);
				break;
			}
			else if (isContactsPanel("invite_buddy"))
			{
				boolean hasSelected = false;
				boolean unselect = false;

				// One pass over the invite list: any checked item enables the invite key, and a
				// checked item that is also highlighted makes the centre label read unselect.
				if (findContactsScreen("invite_buddy").getItems().size() > 0)
				{
					final Enumeration e = findContactsScreen("invite_buddy").getItems().elements();
					while (e.hasMoreElements())
					{
						final Object obj = e.nextElement();
						if (obj instanceof CheckItem)
						{
							final CheckItem item = (CheckItem) obj;
							if (item.isChecked())
							{
								hasSelected = true;
								if (item.isHighlighted())
								{
									unselect = true;
								}
							}
						}
					}

					if (hasSelected)
					{
						softKeys.set(0, resources.text("%TXT_INVITE%"), 36, null);
					}

					if (focused instanceof CheckItem)
					{
						softKeys.set(1, resources.text(unselect ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
					}
				}

				softKeys.set(2, resources.text("%TXT_BACK%"), 37, null);
				break;
			}
			else if (isContactsPanel("send_sms"))
			{

				softKeys.set(0, resources.text("%TXT_SEND%"), 97, null);


				if (focused instanceof TextField && ((TextField) focused).isEditable())
				{
					softKeys.set(1, resources.text("%TXT_EDIT%"), -1, null);
				}

				softKeys.set(2, resources.text("%TXT_BACK%"), 98, null);
				break;
			}
			else if (isContactsPanel("fileexplorer"))
			{
				// A command item's value is the FileItem it shows; files are selected and folders
				// opened, both through action 113.
				if (focused instanceof CommandItem)
				{
					final CommandItem item = (CommandItem) focused;
					final FileItem fileItem = (FileItem) item.getValue();

					if (fileItem != null)
					{
						if (fileItem.isFile())
						{
							softKeys.set(1, resources.text("%TXT_SELECT%"), 113, null);
						}
						else
						{
							softKeys.set(1, resources.text("%TXT_OPEN%"), 113, null);
						}
					}
				}

				softKeys.set(0, resources.text("%TXT_REFRESH%"), 115, null);
				softKeys.set(2, resources.text("%TXT_CANCEL%"), 114, null);

				break;
			}
			else if (isLifestreamPanel("lifestream_details"))
			{

				if (focused instanceof LifestreamDetails)
				{
					final LifestreamDetails details = (LifestreamDetails) focused;
					softKeys.set(1, resources.text(details.isExpanded() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"),
							-1, null);
				}
				else if (focused instanceof CommandItem)
				{
					final CommandItem button = (CommandItem) focused;
					if ("add_comment_button".equals(button.getName())
							|| "like_button".equals(button.getName())
							|| "load_more_comments_button".equals(button.getName()))
					{
						softKeys.set(1, resources.text("%TXT_SELECT%"),
								-1, null);
					}
				}

				softKeys.set(2, resources.text("%TXT_BACK%"),
						120, null);

				break;

			}
			else if (isLifestreamPanel("lifestream_main"))
			{

				statusEvs = new StatusEvent[]
						{
							new StatusEvent(this, 3, resources.text("%TXT_QUIT%"))
						};
				softKeys.set(0, resources.text("%TXT_OPTIONS%"), -1, statusEvs);

				if (focused instanceof LifestreamItem)
				{
					softKeys.set(1,
							resources.text("%TXT_VIEW_LIFESTREAM_DETAILS%"),
							119,
							null,
							((LifestreamItem) focused).getPost());
				}
				else
				{
					updateCenterKey();
				}

				softKeys.set(2, resources.text("%TXT_SETTINGS%"), 14, null);
				break;

			}
			else if (isLifestreamPanel("lifestream_promo"))
			{

				statusEvs = new StatusEvent[]
						{
							new StatusEvent(this, 3, resources.text("%TXT_QUIT%"))
						};
				softKeys.set(0, resources.text("%TXT_OPTIONS%"), -1, statusEvs);
				updateCenterKey();
				softKeys.set(2, resources.text("%TXT_SETTINGS%"), 14, null);
				break;

			}
			else
			{
				// chat
				node = navigator.getCurrent();

				// A chat node's owner is its ChatSession; when the node is showing the session's
				// menu items rather than its messages, only back is offered.
				final ChatSession cs = (ChatSession) node.getOwner();
				if (node.getItems() == cs.getMenuItems())
				{
					softKeys.set(2, resources.text("%TXT_BACK%"), 42, null);
					break;
				}

				final boolean multiUser = cs.getParticipants().size() > 1;
				final boolean canNudge = cs.getAccount().getType().supportsNudge(multiUser);
				final boolean canStartConference = cs.getAccount().getType().supportsConference();
				final boolean canSendImages = Capabilities.canSendImages();
				final boolean pcMode = AppSettings.isPcMode();
				// Images or media are offered in PC mode or when the device can send images, and
				// only in one-to-one chats.
				final boolean canSendMedia = (canSendImages || pcMode) && !multiUser;
				final boolean directInput = app.getSettings().isDirectTextInput();
				final boolean send = !directInput;

				LifestreamPost post = null;
				if (node instanceof LifestreamBuddyList)
				{
					if (focused instanceof LifestreamItem)
					{
						post = ((LifestreamItem) focused).getPost();
					}
				}

				// Four fixed entries (emoticon, quicktext, participants or profile or add buddy,
				// close chat) plus one per flag. Example: direct input off, nudge supported, no
				// conference, no media gives 4 + 1 + 1 = 6.
				statusEvs = new StatusEvent[4 + (send ? 1 : 0) + (canNudge ? 1 : 0) + (canStartConference ? 1 : 0) + (canSendMedia ? 1 : 0)];
				int index = 0;
				if (send)
				{
					statusEvs[index++] = new StatusEvent(this, 22, resources.text("%TXT_CHAT%"));
				}

				if (canNudge)
				{
					statusEvs[index++] = new StatusEvent(this, 30, resources.text("%TXT_SEND_NUDGE%"));
				}

				if (canSendMedia)
				{
					Contact contact = cs.getContact();
					statusEvs[index++] = new StatusEvent(this, 90, resources.text("%TXT_SEND_IMAGE%"), contact);
				}

				statusEvs[index++] = new StatusEvent(this, 29, resources.text("%TXT_INSERT_EMOTICON%"));
				statusEvs[index++] = new StatusEvent(this, 40, resources.text("%TXT_INSERT_QUICKTEXT%"));

				if (multiUser)
				{
					statusEvs[index++] = new StatusEvent(this, 41, resources.text("%TXT_VIEW_PARTICIPANTS%"));
				}
				else
				{
					final Contact contact = cs.getContact();
					if (contact == null)
					{
						statusEvs[index++] = new StatusEvent(this, 33, resources.text("%TXT_ADD_BUDDY%"), cs);
					}
					else
					{
						statusEvs[index++] = new StatusEvent(this, 26, resources.text("%TXT_VIEW_PROFILE%"), contact);
					}
				}

				if (canStartConference)
				{
					if (multiUser)
					{
						statusEvs[index++] = new StatusEvent(this, 31, resources.text("%TXT_INVITE%"));
					}
					else
					{
						statusEvs[index++] = new StatusEvent(this, 31, resources.text("%TXT_STARTCONFERENCE%"));
					}
				}
				statusEvs[index] = new StatusEvent(this, 32, resources.text("%TXT_CLOSE_CHAT%"));
				softKeys.set(0, resources.text("%TXT_OPTIONS%"), -1, statusEvs);
				// Slot 1 priority: an unloaded image message, then a lifestream post, then send
				// when direct input has text in a LifestreamBuddyList, then chat.
				if (focused instanceof ImageMessage && !((ImageMessage) focused).isLoaded())
				{
					softKeys.set(1, resources.text("%TXT_DOWNLOAD%"), 95, null);
				}
				else if (post != null)
				{
					softKeys.set(1, resources.text("%TXT_VIEW_LIFESTREAM_DETAILS%"), 119, null, post);
				}
				else if (directInput && node instanceof LifestreamBuddyList && !((LifestreamBuddyList) node).getInput().isEmpty())
				{
					softKeys.set(1, resources.text("%TXT_SEND%"), 23, null);
				}
				else
				{
					softKeys.set(1, resources.text("%TXT_CHAT%"), 22, null);
				}

				// With direct input and no focused post, slot 2 becomes delete; otherwise a
				// multi-user chat that supports conferences gets invite, and every other chat gets
				// close.
				if (app.getSettings().isDirectTextInput() && post == null)
				{
					softKeys.set(2, resources.text("%TXT_DELETE%"),
							103, null);
				}
				else if (canStartConference)
				{
					if (multiUser)
					{
						softKeys.set(2, resources.text("%TXT_INVITE%"), 31, null);
					}
					else
					{
						softKeys.set(2, resources.text("%TXT_CLOSE_CHAT%"), 32, null);
					}
				}
				else
				{
					softKeys.set(2, resources.text("%TXT_CLOSE_CHAT%"), 32, null);
				}
				break;
			}
		case 2:
			// The accounts branch and the final else end without break, so they fall through to
			// the OK key in slot 0; the other settings branches break before it.
			if (isSettingsPanel("settings_accounts_main"))
			{

				final Account a = accountsScreen.getSelectedAccount();
				// With no account selected, slot 1 reads edit when accounts exist and add when the
				// list is empty.
				if (a == null)
				{
					if (accountsScreen.hasAccounts())
					{
						softKeys.set(2, resources.text("%TXT_BACK%"), 108, null);
						softKeys.set(1, resources.text("%TXT_EDIT%"), -1, null);
					}
					else
					{
						softKeys.set(2, resources.text("%TXT_BACK%"), 108, null);
						softKeys.set(1, resources.text("%TXT_ADD%"), -1, null);
					}
				}
				else if (a.getType() == AccountType.SYSTEM)
				{
					softKeys.set(2, resources.text("%TXT_CANCEL%"), 108, null);
					softKeys.set(1, resources.text("%TXT_EDIT%"), -1, null);
				}
				else
				{
					softKeys.set(2, resources.text("%TXT_BACK%"), 108, null);

					// Accounts whose status is 4 get no edit key.
					if (a.getStatus() != 4)
					{
						softKeys.set(1, resources.text("%TXT_EDIT%"), -1, null);
					}
				}
			}
			else if (isSettingsPanel("aboutpanel"))
			{
				statusEvs = new StatusEvent[]
				{
					new StatusEvent(this, 112, resources.text("%TXT_CHCKUPD%"))
				};
				softKeys.set(0, resources.text("%TXT_OPTIONS%"), -1, statusEvs);
				softKeys.set(2, resources.text("%TXT_BACK%"), 102, null);
				break;
			}
			else if (isSettingsPanel("edit_presence"))
			{
				softKeys.set(0, resources.text("%TXT_OK%"), 71, null);
				updateCenterKey();
				softKeys.set(2, resources.text("%TXT_BACK%"), 72, null);
				break;
			}
			else if (isSettingsPanel("edit_network"))
			{
				softKeys.set(0, resources.text("%TXT_OK%"), 74, null);
				updateCenterKey();
				softKeys.set(2, resources.text("%TXT_BACK%"), 72, null);
				break;
			}
			else if (isSettingsPanel("edit_ralnerex"))
			{
				softKeys.set(0, resources.text("%TXT_OK%"), 116, null);
				updateCenterKey();
				softKeys.set(2, resources.text("%TXT_BACK%"), 117, null);
				break;
			}
			else if (isSettingsPanel("nw_not_sup"))
			{
				softKeys.set(0, resources.text("%TXT_OK%"), 82, null);
				break;
			}
			else if (isSettingsPanel("addaccount_ea"))
			{
				// Slot 0 is cleared for command items, text and plain panels, and when the
				// provider choice holds AccountType.NONE; otherwise it signs in with action 64.
				if (focused instanceof CommandItem)
				{
					softKeys.set(0, "", -1, null);
				}
				else if (focused instanceof ChoiceItem)
				{
					final ChoiceItem choice = (ChoiceItem) app.getMainScreen().findSettingsScreen("addaccount_ea").findChild("provider");
					final AccountType provider = (AccountType) choice.getMenu().getSelectedValue();

					if (AccountType.NONE.equals(provider))
					{
						softKeys.set(0, "", -1, null);
					}
					else
					{
						softKeys.set(0, resources.text("%TXT_SIGNIN%"), 64, null);
					}
				}
				else if ((focused instanceof PlainPanel) || (focused instanceof TextPanel))
				{
					softKeys.set(0, "", -1, null);
				}
				else
				{
					softKeys.set(0, resources.text("%TXT_SIGNIN%"), 64, null);
				}

				if ((focused instanceof ChoiceItem) || (focused instanceof CheckItem))
				{
					softKeys.set(1, resources.text("%TXT_CHANGE%"), -1, null);
				}
				else if (focused instanceof TextField)
				{
					softKeys.set(1, resources.text("%TXT_EDIT%"), -1, null);
				}

				softKeys.set(2, resources.text("%TXT_BACK%"), 69, null);
				break;
			}
			else
			{

				softKeys.set(2, resources.text("%TXT_BACK%"), 108, null);

				if ((focused instanceof ChoiceItem) || ((focused instanceof CheckItem)
						&& ((CheckItem) focused).isEnabled()))
				{
					softKeys.set(1, resources.text("%TXT_CHANGE%"), -1, null);
				}
				else if (focused instanceof TextField)
				{
					softKeys.set(1, resources.text("%TXT_EDIT%"), -1, null);
				}
				else if ((focused instanceof CommandItem) && (focused.toString().equals("about")))
				{
					softKeys.set(1, resources.text("%TXT_OPEN%"), -1, null);
				}
				else if ((focused instanceof CommandItem) && (focused.toString().equals("edit_quicktexts")))
				{
					softKeys.set(1, resources.text("%TXT_EDIT%"), -1, null);
				}
				else if ((focused instanceof ProfileItem) &&
						((ProfileItem) focused).isEditable())
				{
					softKeys.set(1, resources.text("%TXT_CHANGE%"), -1, null);
				}
			}
			softKeys.set(0, resources.text("%TXT_OK%"), 19, null);
			break;
		case 3:
			softKeys.set(2, resources.text("%TXT_BACK%"), 102, null);
			break;
		case 4:
			softKeys.set(2, resources.text("%TXT_BACK%"), 39, null);
			break;
		case 6:
			softKeys.set(2, resources.text("%TXT_CANCEL%"), 48, null);
			break;
		case 7:
			softKeys.set(0, resources.text("%TXT_OK%"), 51, null);
			softKeys.set(1, resources.text("%TXT_CHANGE%"), -1, null);
			break;
		case 8:
			softKeys.set(2, resources.text("%TXT_CANCEL%"), 52, null);
			break;
		case 9:
			statusEvs = new StatusEvent[]
			{
				new StatusEvent(this, 101, resources.text("%TXT_SKIP_IF_MEMBER%")),
				new StatusEvent(this, 45, resources.text("%TXT_ABOUT%")),
				new StatusEvent(this, 3, resources.text("%TXT_QUIT%"))
			};

			softKeys.set(0, resources.text("%TXT_OPTIONS%"), -1, statusEvs);
			updateCenterKey();
			break;

		case 10:
			statusEvs = new StatusEvent[]
			{
				new StatusEvent(this, 62, resources.text("%TXT_EA_SIGNUP%")),
				new StatusEvent(this, 86, resources.text("%TXT_FORGOTPW%")),
				new StatusEvent(this, 45, resources.text("%TXT_ABOUT%")),
				new StatusEvent(this, 3, resources.text("%TXT_QUIT%"))
			};

			softKeys.set(0, resources.text("%TXT_OPTIONS%"), -1, statusEvs);
			updateCenterKey();
			softKeys.set(2, resources.text("%TXT_SIGNIN%"), 65, null);
			break;
		case 11:
			softKeys.set(2, resources.text("%TXT_CANCEL%"), 70, null);
			break;
		case 12:
			softKeys.set(2, resources.text("%TXT_CANCEL%"), 73, null);
			break;
		case 13:
			softKeys.set(0, resources.text("%TXT_QUIT%"), 54, null);
			softKeys.set(2, resources.text("%TXT_RETRY%"), 77, null);
			break;
		case 14:
			softKeys.set(0, resources.text("%TXT_BACK%"), 85, null);
			softKeys.set(2, resources.text("%TXT_RETRIEVEPW%"), 109, null);
			break;
		case 15:
			softKeys.set(2, resources.text("%TXT_CANCEL%"), 87, null);
			softKeys.set(1, resources.text("%TXT_SNAP%"), 93, null);
			break;
		case 17:
			softKeys.set(1, resources.text("%TXT_YES%"), 88, null);
			softKeys.set(2, resources.text("%TXT_CANCEL%"), 89, null);
			break;
		case 18:
			softKeys.set(0, resources.text("%TXT_QUIT%"), 3, null);
			updateCenterKey();
			break;

		case 19:
			softKeys.set(0, resources.text("%TXT_GOTO%"), 50, null);
			softKeys.set(1, resources.text("%TXT_RETRY%"), 47, null);
			softKeys.set(2, resources.text("%TXT_QUIT%"), 54, null);
			break;
		case 20:
			softKeys.set(1, resources.text("%TXT_SNAP%"), 91, null);
			softKeys.set(2, resources.text("%TXT_CANCEL%"), 92, null);
			break;
		case 21:
			softKeys.set(1, resources.text("%TXT_OK%"), 107, null);
			break;
		case 22:
			softKeys.set(0, resources.text("%TXT_LEFTKEY%"), 104, null);
			break;
		case 23:
			softKeys.set(2, resources.text("%TXT_RIGHTKEY%"), 105, null);
			break;
		case 25:
			softKeys.set(2, resources.text("%TXT_BACK%"), 111, null);
			break;
		default:
			break;
		}

		if (focused instanceof ExtraItem)
		{
			softKeys.set(1, resources.text("%TXT_VISITAD%"), 106, null);
		}
	}

	/**
	 * The gradient covers the full width and the header plus the settings root's tab height, and
	 * uses the start, background and end colours; paint draws it just above the panel area.
	 */
	private void rebuildBackground()
	{
		final MenuPanel root = (MenuPanel) panelEntries[2].getPanel();
		synchronized (lock)
		{
			final int gradientHeight = header.getHeight() + root.getTabHeight();
			backdrop = AppSettings.createGradient(Device.width(), gradientHeight, resources.colorOf(AppSettings.COLOR_GRADIENT_START), resources.colorOf(AppSettings.COLOR_BACKGROUND), resources.colorOf(AppSettings.COLOR_GRADIENT_END));
		}
	}

	public void showOverlay(PopupMenu overlay)
	{
		popup.setOverlay(overlay);
	}

	/**
	 * Does nothing when the tab panel is already shown. While the connection is busy it opens the
	 * accounts settings and pushes a message box instead; otherwise it builds the contact tree on
	 * first use, selects "contactstree_main", switches to panel 0 and focuses that screen's
	 * focused child.
	 */
	public void showContactList()
	{
		if (currentPanel != 0)
		{
			if (app.isConnectionBusy())
			{
				if (currentPanel != 2)
				{
					switchPanel(2, false);
				}

				final MenuPanel settings = (MenuPanel) panelEntries[2].getPanel();
				settings.setCurrent(settings.findSettingsChild("settings_accounts"));

				final MessageBox box = new MessageBox("all_accounts_disabled", "ALLDISABLED", 0, app.getEventHandler(), null);

				popup.addItem(box);

				return;
			}

			if (contactList == null)
			{
				createContactTree();
			}

			final SubMenu contacts = (SubMenu) ((MenuPanel) panelEntries[0].getPanel()).findSettingsChild("contactstree");
			if (contacts != null)
			{
				contacts.selectScreen("contactstree_main");
				((MenuPanel) panelEntries[0].getPanel()).setCurrent(contacts);
			}

			switchPanel(0, false);
			focus(contacts.getFocusedChild());
		}
	}

	/**
	 * Unless the sign-in panel (10) is already shown, a focused Scrollable that is still pending
	 * sets suppressFocus, so the coming focus change does not hand it to FocusManager; pending
	 * focus work is cancelled and panel 10 is shown with the popup cleared.
	 */
	public void handleSystemKey(final int key, boolean top)
	{
		if (10 != currentPanel)
		{
			if (focused instanceof Scrollable && ((Scrollable) focused).isPending())
			{
				suppressFocus = true;
			}
		}
		FocusManager.cancel();
		switchPanel(10, true);
	}

	/**
	 * Saves the current focus into the old entry, so coming back restores it, and records the
	 * previous panel. Panel 1 is shown as a separate Displayable and returns before header,
	 * activePanel or focus change; any other entry is placed under the header, scrolled to the top
	 * and given its saved focus, and focus() refreshes the soft keys.
	 */
	public void switchPanel(final int panelId, final boolean clearPopup)
	{
		if (clearPopup)
		{
			popup.dismiss(true);
		}

		if (this.currentPanel >= 0 && this.focused != null)
		{
			panelEntries[this.currentPanel].setFocus(this.focused);
		}

		previousPanel = this.currentPanel;
		currentPanel = panelId;
		if (panelId == 1)
		{
			final Display display = Display.getDisplay(AppMIDlet.getInstance());
			display.setCurrent(inputScreen);
			return;
		}

		final PanelEntry pe = panelEntries[panelId];
		// Header visibility and title are set before the panel is positioned at
		// header.getHeight().
		header.setVisible(pe.isHeaderVisible());
		header.setTitle(pe.getTitle());
		activePanel = pe.getPanel();

		activePanel.scrollPos = 0;
		activePanel.setX(0);

		activePanel.setY(header.getHeight());
		activePanel.setWidth(Device.width());
		activePanel.setHeight(Device.height() - header.getHeight() - softKeys.getBarHeight());
		activePanel.invalidate();

		focus(pe.getFocus());
	}

	/**
	 * switchPanel already restores the entry's saved focus; the focus call after it moves focus on
	 * to the chosen submenu's focused child.
	 */
	public void setAndShow(String parent, String menu)
	{
		final SubMenu sub = (SubMenu) ((MenuPanel) panelEntries[2].getPanel()).findSettingsChild(parent);
		if (sub != null)
		{
			sub.selectScreen(menu);
			((MenuPanel) panelEntries[2].getPanel()).setCurrent(sub);
		}
		switchPanel(2, true);
		focus(sub.getFocusedChild());
	}

	/**
	 * With currentSelected false the submenu's screen is only changed in the background, and
	 * neither the panel nor the focus changes.
	 */
	public void setItemTextAndShow(String parent, String menu, boolean currentSelected)
	{
		final SubMenu sub = (SubMenu) ((MenuPanel) panelEntries[0].getPanel()).findSettingsChild(parent);
		if (sub != null)
		{
			sub.selectScreen(menu);

			if (currentSelected)
			{
				((MenuPanel) panelEntries[0].getPanel()).setCurrent(sub);
			}
		}

		if (currentSelected)
		{
			switchPanel(0, true);
			focus(sub.getFocusedChild());
		}
	}

	/**
	 * The session is added to chats and its node inserted into the navigator at the current index
	 * while a LifestreamBuddyList is shown, otherwise at position 2; navigator must already exist.
	 */
	public Node addChat(String name, final Account account, final String conferenceId)
	{
		final ChatSession chat = new ChatSession(name, account, conferenceId);
		chats.addElement(chat);
		int level = navigator.getCurrent() instanceof LifestreamBuddyList ? navigator.getCurrentIndex() : 2;
		navigator.insert(chat.getNode(), level);
		navigator.invalidate();
		return chat.getNode();
	}

	/**
	 * Replaces the tab panel's contents: the navigator is cleared, the lifestream submenu is
	 * re-added at position -1 when enabled, and a new ContactTree configured from settings is
	 * attached to the "contactstree" submenu. The tree becomes entry 0's saved focus and is
	 * assigned to focused directly only when its screen is already showing, without the activation
	 * or key refresh focus() does.
	 */
	public void createContactTree()
	{
		navigator = (MenuPanel) panelEntries[0].getPanel();

		final SubMenu contactsTree = (SubMenu) navigator.findSettingsChild("contactstree");
		final SubMenu lifestream = (SubMenu) navigator.findSettingsChild("lifestream");

		navigator.clear();

		if (app.getSettings().isLifestreamEnabled())
		{
			lifestreamPanel = new LifestreamPanel("lifestream_main", lifestream, context);

			lifestream.setContent(lifestreamPanel);
			lifestream.setShown(true);
			navigator.insert(lifestream, -1);
		}

		contactList = new ContactTree("contactstree_main", app.getEventHandler());

		if (app.getSettings() != null)
		{
			contactList.configure(app.getSettings().getSortBy(), app.getSettings().getShowBy(), app.getSettings().isHideOffline());
		}

		contactsTree.setContent(contactList);

		contactList.setFocusable(true);

		navigator.addItem(contactsTree);
		panelEntries[0].setFocus(contactList);

		if (isContactsPanel("contactstree_main"))
		{
			focused = contactList;
		}

		navigator.invalidate();
	}

	/**
	 * Returns the node of the first chat on the same Account instance whose id, or user id when id
	 * is null, matches case-insensitively: "ABC" matches "abc". Returns null when none matches.
	 */
	public Node findChat(Account account, String email)
	{
		Node node = null;
		for (Enumeration e = chats.elements(); e.hasMoreElements();)
		{
			final ChatSession chat = (ChatSession) e.nextElement();
			if (account == chat.getAccount())
			{
				String compareTo = chat.getId() == null ? chat.getUserId() : chat.getId();
				if (compareTo.toLowerCase().equals(email.toLowerCase()))
				{
					node = chat.getNode();
					break;
				}
			}
		}
		return node;
	}

	protected void showNotify()
	{
		if (navigator != null)
		{
			navigator.showNotify();
		}
	}

	/**
	 * Every path returns false. A false return from the soft keys, the popup, a
	 * LifestreamBuddyList or the header logic ends processing, while a true return from the
	 * focused panel lets the code move focus and pass the key to the container.
	 */
	public boolean handleKey(final int key, final int type)
	{
		synchronized (lock)
		{
			if (!softKeys.onKey(key))
			{
				return false;
			}

			if (!popup.handleKey(key, type))
			{
				return false;
			}

			// pressing '#' three times on the about panel toggles the connection details
			if (isSettingsPanel("aboutpanel") && key == 35)
			{
				aboutTapCount++;

				if (aboutTapCount == 3)
				{
					aboutTapCount = 0;
					final TextItem text = (TextItem) findSettingsScreen("aboutpanel").findChild("text");
					final String toShow;
					if (aboutText != null && text.getText().startsWith(aboutText + "\n"))
					{
						toShow = aboutText;
						aboutText = null;
					}
					else
					{
						aboutText = text.getText();
						// Protocol 2 is labelled "SOCKET" and any other value "HTTP".
						toShow = aboutText + "\n\nConnection: " + (app.getConnection().getProtocol() == 2 ? "SOCKET" : "HTTP") + "\nServer: " + app.getConnection().getHost() + ":"
								+ app.getConnection().getPort();
					}

					text.setText(toShow);
					findSettingsScreen("aboutpanel").invalidate();
				}
			}

			// up/down on the contact list opens or closes the header
			if (contactList != null && focused == contactList)
			{
				// For type 1, an expanded header collapses and the list selects its first item,
				// and if the first item is already selected the header expands instead; type 6
				// does the same with the last item. Other types go to the expanded header.
				if (type == 1)
				{
					if (header.isExpanded())
					{
						header.setExpanded(false);
						contactList.setActive(true);
						contactList.selectFirst();

						refreshSoftKeys();
						return false;
					}
					if (contactList.isFirstSelected())
					{
						header.setExpanded(true);
						contactList.setActive(false);
						refreshSoftKeys();
						return false;
					}
				}
				else if (type == 6)
				{
					if (header.isExpanded())
					{
						header.setExpanded(false);
						contactList.setActive(true);
						contactList.selectLast();
						refreshSoftKeys();
						return false;
					}
					if (contactList.isLastSelected())
					{
						header.setExpanded(true);
						contactList.selectLast();
						contactList.setActive(false);
						refreshSoftKeys();
						return false;
					}
				}
				else if (header.isExpanded())
				{
					header.handleAction(type);
					return false;
				}
			}

			if (currentPanel == 0)
			{
				final Node node = navigator.getCurrent();
				if (node instanceof LifestreamBuddyList)
				{
					final LifestreamBuddyList buddies = (LifestreamBuddyList) node;
					if (!buddies.handleKey(key, type))
					{
						return false;
					}
				}
			}

			// After the focused panel lets a type 1 or 6 key through, the loop walks previous or
			// next until it finds a focusable, visible panel or comes back to the start; only the
			// sign-up panel (9) includes fixed items in the walk.
			if (this.focused != null && this.focused.handleKey(key, type))
			{
				if ((type == 1 || type == 6) && focused != null)
				{
					Panel f = focused;
					boolean skipFixed = currentPanel != 9;

					do
					{
						f = (type == 1) ? f.previous(skipFixed) : f.next(skipFixed);
					}
					while (f != focused && (!f.isFocusable() || !f.isVisible()));

					if (f != null)
					{
						if (type == 1)
						{
							// Moving with type 1 suppresses the pending-scroll handoff for this
							// one focus change.
							suppressFocus = true;
						}
						focus(f);
					}
				}

				// Menu panels also get the key after the focus move; on other panels an unconsumed
				// type 8 presses the centre soft key.
				if (currentPanel != -1 && panelEntries[currentPanel].getPanel() instanceof MenuPanel)
				{
					panelEntries[currentPanel].getPanel().handleKey(key, type);
				}
				else if (type == 8)
				{
					softKeys.pressCenter();
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Sets suppressFocus first so this focus change skips scheduling the panel that loses focus.
	 */
	public void focusPanel(Panel panel, boolean clear)
	{
		suppressFocus = true;
		focus(panel);
	}

	/**
	 * Focus moves only to a non-null, visible panel that differs from the current one and is
	 * contained in the current entry's panel. The old panel is deactivated and redrawn, the new
	 * one activated, and a previous Scrollable still pending is scheduled unless suppressFocus was
	 * set. Soft keys are rebuilt even when the request is rejected.
	 */
	public void focus(final Panel panel)
	{
		final Panel container = currentPanel != -1 ? panelEntries[currentPanel].getPanel() : null;

		if (panel != null && panel != focused && panel.isVisible() && container != null && container.contains(panel))
		{
			if (focused != null)
			{
				focused.setActive(false);
				focused.redraw();
			}

			previousFocus = focused;
			focused = panel;
			focused.setActive(true);
			focused.redraw();

			if (!suppressFocus)
			{
				if (previousFocus instanceof Scrollable && ((Scrollable) previousFocus).isPending())
				{
					FocusManager.schedule((Scrollable) previousFocus);
				}
			}
			suppressFocus = false;
		}

		refreshSoftKeys();
	}

	/**
	 * Starts at the current entry's container and walks with next(true) until a focusable, visible
	 * panel is found or the walk returns to the container, which is then focused.
	 */
	public void focusNext()
	{
		if (currentPanel != -1)
		{
			final Panel container = panelEntries[currentPanel].getPanel();
			Panel panel = container;
			do
			{
				panel = panel.next(true);
			}
			while (panel != container && (!panel.isFocusable() || !panel.isVisible()));
			if (panel != null)
			{
				this.focus(panel);
			}
		}
	}

	/**
	 * Adds a live message to a chat node. A String or Contact sender gets 5 when the previous
	 * message came from a different sender object and 0 when from the same one; an Account sender
	 * gets 4 or 3 the same way, and any other sender gets 7. Two messages in a row from one
	 * Contact object get 5 then 0. Non-image, non-string content returns before anything is added.
	 */
	public void addMessage(final Node node, final Object o, final Object nick)
	{
		final ChatSession chat = (ChatSession) node.getOwner();
		int direction;
		// Follow the new message unless the open chat is scrolled away from its last message

		final boolean canScroll = AppHolder.getInstance().getSettings().isDirectTextInput() || currentPanel != 0
				|| navigator.getCurrent() != node || node.getSelected() == null || node.getSelected() == chat.getMessages().lastElement();

		Object lastSender = null;
		// When the node's items are the session's message vector the node is showing the messages;
		// otherwise they sit in the session and the node shows something else, so the last sender
		// is read from the right list.
		if (node.getItems() == chat.getMessages())
		{
			// active
			if (!node.getItems().isEmpty())
			{
				final Object e = node.getItems().lastElement();
				if (e instanceof ChatMessage)
				{
					lastSender = ((ChatMessage) e).getSender();
				}
			}
		}
		else
		{
			if (!chat.getMessages().isEmpty())
			{
				final Object e = chat.getMessages().lastElement();
				if (e instanceof ChatMessage)
				{
					lastSender = ((ChatMessage) e).getSender();
				}
			}
		}

		if (nick instanceof String || nick instanceof Contact)
		{
			if (lastSender != nick)
			{
				direction = 5;
			}
			else
			{
				direction = 0;
			}
		}
		else if (nick instanceof Account)
		{
			if (lastSender != nick)
			{
				direction = 4;
			}
			else
			{
				direction = 3;
			}
		}
		else
		{
			direction = 7;
		}

		// add the message to the model
		final ChatMessage cm;
		if (o instanceof Image)
		{
			cm = new ImageMessage(app.getEventHandler(), chat.getAccount().getType(), direction, nick, -1, (Image) o);
		}
		else if (o instanceof String)
		{
			final String s = (String) o;
			if (ImageMessage.isImageUrl(s))
			{
				final int start = s.indexOf("http://");
				final String url = s.substring(start);
				cm = new ImageMessage(app.getEventHandler(), chat.getAccount().getType(), direction, nick, -1, url);
			}
			else
			{
				cm = new ChatMessage(s, app.getEventHandler(), chat.getAccount().getType(), direction, nick, -1);
			}
		}
		else
		{
			return;
		}

		if (node.getItems() == chat.getMessages())
		{
			node.addItem(cm);
		}
		else
		{
			chat.getMessages().addElement(cm);
			cm.setNode(node);
		}

		// Following the new message selects it and, when this node is the navigator's current one,
		// stores it as entry 0's focus; it takes focus only while panel 0 shows the messages. An
		// unfocusable message just redraws the current selection.
		if (canScroll)
		{
			if (cm.isFocusable())
			{
				node.setSelected(cm);

				if (node == navigator.getCurrent())
				{
					panelEntries[0].setFocus(cm);
					if (currentPanel == 0 && node.getItems() == chat.getMessages())
					{
						this.focus(cm);
					}
				}
			}
			else if (node.getSelected() != null)
			{
				node.getSelected().redraw();
			}
		}

		// limit length of messages. max 30 items
		if (chat.getMessages().size() > 30)
		{
			final boolean atFirst = node.getSelected() == chat.getMessages().firstElement();
			chat.getMessages().removeElementAt(0);
			final ChatMessage firstMsg = (ChatMessage) chat.getMessages().elementAt(0);
			if (firstMsg.getDirection() == 0)
			{
				firstMsg.setDirection(5);
			}
			if (firstMsg.getDirection() == 3)
			{
				firstMsg.setDirection(4);
			}

			if (atFirst)
			{
				node.setSelected((Panel) chat.getMessages().firstElement());
				if (node == navigator.getCurrent())
				{
					panelEntries[0].setFocus(node.getSelected());
					if (currentPanel == 0 && node.getItems() == chat.getMessages())
					{
						this.focus((Panel) chat.getMessages().firstElement());
					}
				}
			}
		}
		node.invalidate();

		// While the input screen, emoticon picker or quicktexts are open, incoming text for the
		// chat they target is also shown there, matched by target id against the chat's id or user
		// id, or else by recipient address.
		if (currentPanel == 1 || isContactsPanel("emoselect") || isContactsPanel("quicktexts"))
		{
			boolean curnode = false;
			if (inputScreen.getTargetId() != null)
			{
				curnode = curnode
						| (chat.getId() == null
						&& chat.getUserId().equals(inputScreen.getTargetId()));
				curnode = curnode
						| (chat.getId() != null
						&& chat.getId().equals(inputScreen.getTargetId()));
			}
			else
			{
				curnode = curnode | chat.getUserId().equals(inputScreen.getRecipient().getAddress());
			}

			if (curnode && o instanceof String)
			{
				inputScreen.showIncoming((String) o);
			}
		}
	}

	/**
	 * Adds a stored offline message with its creation time. A system notice with direction 6 is
	 * inserted unless the last message already has direction 1 or 2. A String or Contact sender
	 * gets 2 when there is no last message or the last has 2, which is then set to 1; otherwise it
	 * gets 1. Starting on an empty chat, the first offline message gets 2, and the second gets 2
	 * while the first becomes 1.
	 */
	public void addOfflineMessage(final Node node, final Object o, final Object nick, final long created)
	{
		final ChatSession chat = (ChatSession) node.getOwner();
		final int direction;

		//Scroll to the bottom on incoming message if the node is at the end, otherwise if it's at the bottom of current
		//panel.

		final boolean canScroll = currentPanel != 0
				|| navigator.getCurrent() != node || node.getSelected() == null || node.getSelected() == chat.getMessages().lastElement();

		ChatMessage lastMessage = null;
		if (node.getItems() == chat.getMessages())
		{
			// active
			if (!node.getItems().isEmpty())
			{
				final Object e = node.getItems().lastElement();
				if (e instanceof ChatMessage)
				{
					lastMessage = (ChatMessage) e;
				}
			}
		}
		else
		{
			if (!chat.getMessages().isEmpty())
			{
				final Object e = chat.getMessages().lastElement();
				if (e instanceof ChatMessage)
				{
					lastMessage = (ChatMessage) e;
				}
			}
		}

		if (lastMessage == null || lastMessage.getDirection() != 1 &&
				lastMessage.getDirection() != 2)
		{
			final ChatMessage cm = new ChatMessage(resources.text("%TXT_REC_OFFL%"), app.getEventHandler(), AccountType.SYSTEM, 6, null, -1L);
			if (node.getItems() == chat.getMessages())
			{
				node.addItem(cm);
			}
			else
			{
				chat.getMessages().addElement(cm);
				cm.setNode(node);
			}
		}

		if (nick instanceof String || nick instanceof Contact)
		{
			if (lastMessage == null || lastMessage.getDirection() == 2)
			{
				direction = 2;
				if (lastMessage != null)
					lastMessage.setDirection(1);
			}
			else
			{
				direction = 1;
			}

		}
		else
		{
			direction = 7;
		}



		// add the message to the model
		final ChatMessage cm;
		if (o instanceof Image)
		{
			cm = new ImageMessage(app.getEventHandler(), chat.getAccount().getType(), direction, nick, created, (Image) o);
		}
		else if (o instanceof String)
		{
			final String s = (String) o;
			if (ImageMessage.isImageUrl(s))
			{
				final int start = s.indexOf("http://");
				final String url = s.substring(start);
				cm = new ImageMessage(app.getEventHandler(), chat.getAccount().getType(), direction, nick, created, url);
			}
			else
			{
				cm = new ChatMessage(s, app.getEventHandler(), chat.getAccount().getType(), direction, nick, created);
			}
		}
		else
		{
			return;
		}


		if (node.getItems() == chat.getMessages())
		{
			node.addItem(cm);
		}
		else
		{
			chat.getMessages().addElement(cm);
			cm.setNode(node);
		}

		if (canScroll)
		{
			node.setSelected(cm);

			if (node == navigator.getCurrent())
			{
				panelEntries[0].setFocus(cm);
				if (currentPanel == 0 && node.getItems() == chat.getMessages())
				{
					this.focus(cm);
				}
			}
		}

		node.invalidate();

		if (currentPanel == 1 || isContactsPanel("emoselect") || isContactsPanel("quicktexts"))
		{
			boolean curnode = false;
			if (inputScreen.getTargetId() != null)
			{
				curnode = curnode
						| (chat.getId() == null
						&& chat.getUserId().equals(inputScreen.getTargetId()));
				curnode = curnode
						| (chat.getId() != null
						&& chat.getId().equals(inputScreen.getTargetId()));
			}
			else
			{
				curnode = curnode | chat.getUserId().equals(inputScreen.getRecipient().getAddress());
			}

			if (curnode && o instanceof String)
			{
				inputScreen.showIncoming((String) o);
			}
		}
	}

	/**
	 * While signing out only the wait view is drawn, and paint serves as the poll: settings are
	 * saved and exit requested once the connection is idle or absent after exitAt, or in any case
	 * after forceExitAt, unless the app is already exiting.
	 */
	public void paint(final Graphics g)
	{
		if (exitAt != -1)
		{
			waitView.paint(g);

			final Connection connection = app.getConnection();
			if (((connection == null || connection.isIdle()) && Device.now() > exitAt
					|| Device.now() > forceExitAt) && !app.isExiting())
			{
				app.getSettings().saveSettings();
				app.requestExit();
			}
			return;
		}

		synchronized (lock)
		{
			// Text queued by setPendingText is added here under the lock and then cleared, so each
			// queued text is added once.
			if (this.pendingText != null)
			{
				addMessage(this.pendingTarget, this.pendingText, ((ChatSession) this.pendingTarget.getOwner()).getAccount());
				this.pendingTarget = null;
				this.pendingText = null;
			}

			// Draw order is background, gradient, soft keys, header, the active panel and the
			// popup last so it lies on top; when paintHeader returns true the clip is narrowed to
			// the panel area between header and bar.
			g.setColor(resources.colorOf(AppSettings.COLOR_BACKGROUND));
			g.fillRect(0, 0, Device.width(), Device.height());
			if (backdrop != null)
			{
				g.drawImage(backdrop, 0, header.getHeight() - 1, TOP_LEFT);
			}

			softKeys.paint(g);

			if (header.isVisible())
			{
				if (header.paintHeader(g))
				{
					g.setClip(0, header.getHeight(), Device.width(), Device.height() - header.getHeight() - softKeys.getBarHeight());
				}
			}

			activePanel.paint(g);

			popup.paint(g);
		}
	}

	/**
	 * Clears the session store and stores only the current session, drops focus and keys, sends a
	 * logout when the session has a token, logs out all accounts, flushes and stops reconnecting.
	 * The wait text is read before resources are disposed. exitAt is set 3000 after now and
	 * forceExitAt 15000 after for protocol 1, otherwise 10000.
	 */
	public void signOut()
	{
		final Session session = app.getSession();

		SessionStore.getInstance().clear();

		SessionStore.getInstance().store(session);

		focused = null;

		softKeys.clear();

		waitView = new ProgressView();
		waitView.setText(resources.text("%TXT_SIGNINGOUT%"));

		resources.dispose();

		final Connection connection = app.getConnection();

		if (connection != null)
		{
			if (session != null && session.getToken() != null)
			{
				connection.sendLogout(session, Timestamp.now().toString());
			}

			app.logoutAll();

			connection.flush();
			connection.setReconnect(false);
		}

		exitAt = Device.now() + 3000;
		if (connection != null && connection.getProtocol() == 1)
		{
			forceExitAt = Device.now() + 15000;
		}
		else
		{
			forceExitAt = Device.now() + 10000;
		}
	}

	/**
	 * Sets currentPanel to -1 whatever cur is, so focus and focusNext do nothing until the next
	 * switchPanel.
	 */
	public void resetCurrentPanel(final int cur)
	{
		currentPanel = -1;
	}

	public int getCurrentPanel()
	{
		return currentPanel;
	}

	public ContactTree getContactList()
	{
		return contactList;
	}

	public MenuPanel getNavigator()
	{
		return navigator;
	}

	public PanelEntry getPanel(int i)
	{
		return panelEntries[i];
	}

	public InputScreen getInputScreen()
	{
		return inputScreen;
	}

	/**
	 * Only one text is queued: a second call before the next paint replaces the first. The target
	 * must be a node owned by a ChatSession, since paint casts its owner.
	 */
	public void setPendingText(final String text, Node target)
	{
		this.pendingText = text;
		this.pendingTarget = target;
	}

	public Vector getChats()
	{
		return chats;
	}

	public Panel getFocused()
	{
		return focused;
	}

	/**
	 * Deactivates and forgets the focused panel without refreshing the soft keys.
	 */
	public void clearFocus(Panel panel)
	{
		if (focused != null)
		{
			focused.setActive(false);
		}
		focused = null;
	}

	public int getPreviousPanel()
	{
		return previousPanel;
	}

	public ScreenStack getPopup()
	{
		return popup;
	}

	/**
	 * Sends action 8 to the popup when it has content, otherwise to the focused panel, which must
	 * then be non-null.
	 */
	public void back()
	{
		if (popup.hasContent())
		{
			popup.handleKey(0, 8);
		}
		else
		{
			focused.handleKey(0, 8);
		}
	}

	public PanelEntry[] getPanels()
	{
		return panelEntries;
	}

	/**
	 * Connecting shows the disconnected title with the prefix string as written; reconnecting
	 * restores the current entry's title, which needs currentPanel to be valid. The soft keys are
	 * rebuilt in both cases.
	 */
	public void setDisconnected(boolean disconnected)
	{
		if (disconnected)
		{
			header.setTitle("`ccc0000`" + resources.text("%TXT_DISCONNECTED%"));
			this.disconnected = disconnected;
		}
		else
		{
			this.disconnected = disconnected;
			header.setTitle(panelEntries[currentPanel].getTitle());
		}
		refreshSoftKeys();
	}

	public boolean isDisconnected()
	{
		return disconnected;
	}

	public AccountsScreen getAccountsScreen()
	{
		return accountsScreen;
	}

	/**
	 * Slot 1 by focused type: a CheckItem toggles select or unselect, an editable ChoiceItem
	 * changes, an editable TextField edits, a CommandItem of style 5 or 6 selects, and anything
	 * else clears the key.
	 */
	private void updateCenterKey()
	{
		if (focused instanceof CheckItem)
		{
			softKeys.set(1, resources.text(((CheckItem) focused).isChecked() ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
		}
		else if (focused instanceof ChoiceItem && ((ChoiceItem) focused).isEditable())
		{
			softKeys.set(1, resources.text("%TXT_CHANGE%"), -1, null);
		}
		else if (focused instanceof TextField && ((TextField) focused).isEditable())
		{
			softKeys.set(1, resources.text("%TXT_EDIT%"), -1, null);
		}
		else if (focused instanceof CommandItem &&
				(((CommandItem) focused).getStyle() == 5 ||
				((CommandItem) focused).getStyle() == 6))
		{
			softKeys.set(1, resources.text("%TXT_SELECT%"), -1, null);
		}
		else
		{
			softKeys.set(1, null, -1, null);
		}
	}

	public Header getHeader()
	{
		return header;
	}

	/**
	 * Sets mode 2 on every field of the sign-up entry (9); each field must exist there, as the
	 * results are not null-checked.
	 */
	public void lockSignupFields(int testtest)
	{
		final PanelEntry signup = panelEntries[9];

		final TextField username = (TextField) signup.getPanel().findChild("username");
		final TextField password = (TextField) signup.getPanel().findChild("password");
		final TextField password2 = (TextField) signup.getPanel().findChild("password2");
		username.setMode(2);
		password.setMode(2);
		password2.setMode(2);

		final TextField email = (TextField) signup.getPanel().findChild("email");
		email.setMode(2);

		final DateField birthdate = (DateField) signup.getPanel().findChild("birthdate");
		birthdate.setMode(2);
	}

	/**
	 * Sets mode 0 on the password, confirmation, email and newsletter items of the "edit_ralnerex"
	 * screen.
	 */
	public void unlockEditAccount(int testtest)
	{
		final ScreenMetrics edit = findSettingsScreen("edit_ralnerex");
		final TextField password = (TextField) edit.findChild("password");
		password.setMode(0);

		final TextField password2 = (TextField) edit.findChild("password2");
		password2.setMode(0);

		final TextField email = (TextField) edit.findChild("email");
		email.setMode(0);

		final CheckItem newsletter = (CheckItem) edit.findChild("newsletter");
		newsletter.setMode(0);
	}

	/**
	 * Searches the settings root's top-level items by name, and inside each SubMenu through
	 * findScreen; the first match wins and null means no match, which callers in init do not check
	 * for.
	 */
	public ScreenMetrics findSettingsScreen(String child)
	{
		final MenuPanel settings = (MenuPanel) panelEntries[2].getPanel();
		final Vector children = settings.getItems();

		for (int j = 0; j < children.size(); j++)
		{
			final Node node = (Node) children.elementAt(j);
			if (child.equals(node.toString()))
			{
				return node;
			}
			else
			{
				if (node instanceof SubMenu)
				{
					ScreenMetrics found = ((SubMenu) node).findScreen(child);
					if (found != null)
					{
						return found;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same search as findSettingsScreen but over the tab panel (entry 0).
	 */
	public ScreenMetrics findContactsScreen(String child)
	{
		final MenuPanel contacts = (MenuPanel) panelEntries[0].getPanel();
		final Vector children = contacts.getItems();

		for (int j = 0; j < children.size(); j++)
		{
			final Node node = (Node) children.elementAt(j);
			if (child.equals(node.toString()))
			{
				return node;
			}
			else
			{
				if (node instanceof SubMenu)
				{
					ScreenMetrics found = ((SubMenu) node).findScreen(child);
					if (found != null)
					{
						return found;
					}
				}
			}
		}
		return null;
	}

	/**
	 * True only while panel 2 is shown and its current item is a SubMenu whose active screen has
	 * this name.
	 */
	public boolean isSettingsPanel(String child)
	{
		if (currentPanel != 2)
		{
			return false;
		}

		final MenuPanel settings = (MenuPanel) panelEntries[2].getPanel();
		if (settings.getCurrent() instanceof SubMenu)
		{
			return child.equals(((SubMenu) settings.getCurrent()).getActiveScreenName());
		}

		return false;
	}

	public boolean isContactsPanel(String child)
	{
		if (currentPanel != 0)
		{
			return false;
		}

		final MenuPanel contacts = (MenuPanel) panelEntries[0].getPanel();
		if (contacts.getCurrent() instanceof SubMenu)
		{
			return child.equals(((SubMenu) contacts.getCurrent()).getActiveScreenName());
		}
		return false;
	}

	/**
	 * True only while panel 0 is shown with the navigator's current item named "lifestream" and
	 * its current SubMenu showing this screen.
	 */
	public boolean isLifestreamPanel(String panel)
	{
		if (currentPanel == 0 && "lifestream".equals(navigator.getCurrent().getName()))
		{
			final MenuPanel lifestream = (MenuPanel) panelEntries[0].getPanel();
			if (lifestream.getCurrent() instanceof SubMenu)
			{
				return panel.equals(((SubMenu) lifestream.getCurrent()).getActiveScreenName());
			}
		}
		return false;
	}

	/**
	 * Copies stored settings and session state into the settings widgets. Items on the general
	 * screen are null-checked because some may have been removed; the status, presence and nick
	 * items are used directly.
	 */
	public void syncSettings()
	{
		final Settings settings = app.getSettings();
		final ScreenMetrics general = findSettingsScreen("settings_general_main");
		ChoiceItem customColor = (ChoiceItem) general.findChild("customColor");
		if (customColor != null)
		{
			customColor.setSelectedIndex(settings.getCustomColor());
		}

		ChoiceItem sortBy = (ChoiceItem) general.findChild("sortby");
		if (sortBy != null)
		{
			sortBy.setSelectedIndex(settings.getSortBy());
		}

		ChoiceItem showBy = (ChoiceItem) general.findChild("showby");
		if (showBy != null)
		{
			showBy.setSelectedIndex(settings.getShowBy());
		}

		CheckItem hideoffline = (CheckItem) general.findChild("hideoffline");
		if (hideoffline != null)
		{
			hideoffline.setChecked(settings.isHideOffline());
		}

		CheckItem directTextInput = (CheckItem) general.findChild("directTextInput");
		if (directTextInput != null)
		{
			directTextInput.setChecked(settings.isDirectTextInput());
		}

		SoundItem soundItem = (SoundItem) general.findChild("sound");
		if (soundItem != null)
		{
			soundItem.setLevel(settings.getSound());
		}

		CheckItem vibraItem = (CheckItem) general.findChild("vibra");
		if (vibraItem != null)
		{
			vibraItem.setChecked(settings.isVibra());
		}

		CheckItem showdpItem = (CheckItem) general.findChild("showdp");
		if (showdpItem != null)
		{
			showdpItem.setChecked(settings.isShowDp());
		}

		CheckItem showdykItem = (CheckItem) general.findChild("showdyk");
		if (showdykItem != null)
		{
			showdykItem.setChecked(settings.isShowDyk());
		}

		CheckItem showrecentchatsItem = (CheckItem) general.findChild("showrecentchats");
		if (showrecentchatsItem != null)
		{
			showrecentchatsItem.setChecked(settings.isShowRecentChats());
		}
		final ScreenMetrics ea = findSettingsScreen("settings_ea_main");

		final TextField custom = (TextField) ea.findChild("custom");
		custom.setText(app.getSession().getStatusMessage(true));
		custom.setModified(false);
		((ChoiceItem) ea.findChild("status")).select(app.getSession().getPresence());
		final ScreenMetrics presence = findSettingsScreen("edit_presence");
		((ChoiceItem) presence.findChild("presence")).select(app.getSession().getPresence());
		((TextField) presence.findChild("message")).setText(custom.getText());

		// The nick field is hidden and blanked, then shown if any account type supports nicknames,
		// and it takes the nickname of the first such account whose nickname leaves it non-empty.
		final TextField nick = (TextField) ea.findChild("nick");
		nick.setVisible(false);

		nick.setText("");
		nick.setModified(false);
		for (Enumeration e = app.getAccounts().elements(); e.hasMoreElements();)
		{
			final Account a = (Account) e.nextElement();
			if (a.getType().supportsNickname())
			{
				nick.setVisible(true);
				if ("".equals(nick.getText()))
				{
					nick.setText(a.getNickname());
				}
			}
		}

		if (app.getSettings().isLifestreamEnabled())
		{
			LifestreamManager.getInstance().refreshItems();
		}
	}

	/**
	 * A public entry point that rebuilds the header gradient from current sizes and colours.
	 */
	public void refreshBackgroundAgain()
	{
		rebuildBackground();
	}
}
