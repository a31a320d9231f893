/*
 * Backs a settings section that lets the user turn lifestream updates on or off per account and
 * pick one shared update limit. setView builds a header and a limit choice on a ScreenMetrics
 * view, enableBuddy inserts one toggle per account type that supports lifestream, and the
 * in-memory table map keeps each account's settings between screen refreshes. save writes the
 * toggles and limit to the SettingsStore and pushes changes to the lifestream service for accounts
 * with status 2 and a connection. setView must run first, since the other view methods except
 * onBuddyRenamed use view without a null check.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import unnamed.Account;
import unnamed.ChoiceItem;
import unnamed.Icon;
import unnamed.LabelItem;
import unnamed.ResultCallback;
import unnamed.ScreenMetrics;
import unnamed.SettingsStore;
import unnamed.StatusEvent;
import unnamed.ToggleItem;

public final class LifestreamManager implements ResultCallback, AccountListener, SettingsSection {

	private static LifestreamManager instance = null;
	/**
	 * The choice shows these three values plus an unlimited entry at index 3, which is stored as
	 * -1.
	 */
	private static final int[] limitOptions = new int[]{10, 20, 30};
	private final Hashtable lifestreams = new Hashtable();
	private ScreenMetrics view;
	private final SettingsStore settings =
		new SettingsStore("lifestream_settings");

	private LifestreamManager() {
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized LifestreamManager getInstance() {
		if (instance == null) {
			instance = new LifestreamManager();
		}
		return instance;
	}

	public final void setView(ScreenMetrics view) {
		this.view = view;
		String header = AppSettings.getInstance().text("%TXT_SEE_UPD_FRM%");

		LabelItem headerItem = new LabelItem("header", header, this);
		headerItem.setBackgroundColor(0x666666);
		headerItem.setAlignment(7);
		headerItem.setFontStyle(Font.STYLE_BOLD);
		headerItem.setTextColor(0xffffff);
		headerItem.setFocusable(false);
		headerItem.setFullWidth(true);
		view.addItem(headerItem);
		view.invalidate();

		String lbl = AppSettings.getInstance().text("%TXT_LIFESTREAM_AMOUNT%");
		// the last option means no limit
		String[] items = new String[limitOptions.length + 1];
		// With three options the array is "10", "20", "30", then the unlimited text at index 3.
		for (int i = 0; i < items.length; i++) {
			if (i == items.length - 1) {
				items[i] = AppSettings.getInstance().text("%TXT_UNLIMITED%");
			} else {
				items[i] = String.valueOf(limitOptions[i]);
			}
		}
		ChoiceItem limit = new ChoiceItem("header", lbl, items, this);
		view.addItem(limit);
		view.invalidate();
	}

	public final boolean isLifestreamEnabled(Account buddy) {
		if (buddy.getType().supportsLifestream()) {
			// Expects enableBuddy to have stored a table for this account; otherwise a null table
			// is passed on.
			return isEnabledIn((Hashtable) lifestreams.get(buddy));
		}
		return false;
	}

	private static boolean isEnabledIn(Hashtable lifestream) {
		// String.valueOf accepts both the String "true" written by enableBuddy and the Boolean
		// written by save.
		return "true".equals(String.valueOf(lifestream.get("enabled")));
	}

	public final int getLifestreamLimit() {
		// -1 is the unlimited value used by the choice item.
		return settings.getInt("lifestream_limit", -1);
	}

	/**
	 * @param enabled the server's choice, kept while the phone stores none
	 * @param limit the server's limit, kept while the phone stores none
	 */
	public final void enableBuddy(Account buddy, boolean enabled, int limit) {
		if (buddy.getType().supportsLifestream()) {
			buddy.addListener(this);
			Hashtable lifestream = settings.getTable(storageKey(buddy));
			// No stored table yet, so the server's enabled flag seeds a new one; it reaches the
			// store only when save runs.
			if (lifestream == null) {
				lifestream = new Hashtable();
				lifestream.put("enabled", "" + enabled);
				// getInt returns any stored limit, so the server's limit is written only when the
				// phone has none.
				settings.putInt("lifestream_limit", settings.getInt("lifestream_limit", limit));
			}
			boolean isEnabled = isEnabledIn(lifestream);
			ToggleItem item = new ToggleItem("session", buddy.getTitle(), 0, new Icon(buddy.getType().getIconName(), 1),
				new Icon(buddy.getType().getIconName() + "_grey", 1), this);
			// The toggle can be changed only while the account's status is 2.
			item.setEnabled(buddy.getStatus() == 2);
			item.setData(buddy);
			item.setChecked(isEnabled);
			// Inserts before the last item, the limit choice; after setView the items are header
			// and choice, so size 2 gives index 1.
			view.insert(item, view.getItems().size() - 1);
			view.invalidate();
			lifestreams.put(buddy, lifestream);
		}
	}

	public final void disableBuddy(Account buddy) {
		if (buddy.getType().supportsLifestream()) {
			Vector v = view.getItems();
			for (int i = 0; i < v.size(); i++) {
				ScreenMetrics item = (ScreenMetrics) v.elementAt(i);
				if (item instanceof ToggleItem) {
					ToggleItem c = (ToggleItem) item;
					if (buddy.equals(c.getData())) {
						view.removeItem(c);
						view.invalidate();
						// The account's table stays in lifestreams, so this counts every account
						// seen, not the toggles still shown.
						if (lifestreams.size() > 1) {
							AppHolder.getInstance().getMainScreen().focusNext();
						}
					}
				}
			}
		}
	}

	public final void onBuddyRenamed(Account buddy) {
		ToggleItem item = null;
		if (view != null) {
			Vector v = view.getItems();
			int size = v.size();
			int i = 0;
			while (i < size) {
				Object c = v.elementAt(i);
				if (c instanceof ToggleItem) {
					if (buddy.equals(((ToggleItem) c).getData())) {
						item = (ToggleItem) c;
						break;
					}
				}
				i++;
			}
		}
		if (item != null) {
			// Only the title changes; no invalidate is issued here.
			item.setTitle(buddy.getTitle());
		}
	}

	public final void refreshItems() {
		Vector v = view.getItems();
		int size = v.size();
		for (int i = 0; i < size; i++) {
			ScreenMetrics itemObject = (ScreenMetrics) v.elementAt(i);
			if (itemObject instanceof ToggleItem) {
				ToggleItem c = (ToggleItem) itemObject;
				if (c.getData() instanceof Account) {
					Account buddy = (Account) c.getData();
					Hashtable lifestream = (Hashtable) lifestreams.get(buddy);
					c.setChecked(isEnabledIn(lifestream));
				}
			} else {
				if (itemObject instanceof ChoiceItem) {
					ChoiceItem limit = (ChoiceItem) itemObject;
					// the choice wants the index of the stored limit; unlimited is the last
					int index = limitOptions.length;
					for (int j = 0; j < limitOptions.length; j++) {
						if (limitOptions[j] == getLifestreamLimit()) {
							index = j;
						}
					}
					limit.setSelectedIndex(index);
				}
			}
		}
	}

	public final void onResult(StatusEvent ev) {
	}

	public final boolean save() {
		boolean stateChanged = false;
		Vector v = view.getItems();
		int size = v.size();
		for (int i = 0; i < size; i++) {
			ScreenMetrics itemObject = (ScreenMetrics) v.elementAt(i);
			if (itemObject instanceof ToggleItem) {
				ToggleItem c = (ToggleItem) itemObject;
				if (c.getData() instanceof Account) {
					Account buddy = (Account) c.getData();
					Hashtable lifestream = (Hashtable) lifestreams.get(buddy);
					boolean enabled = isEnabledIn(lifestream);
					boolean newEnabled = c.isChecked();
					// Stores a Boolean where enableBuddy stored a String; isEnabledIn reads both.
					lifestream.put("enabled", new Boolean(newEnabled));
					// Every toggle's table is written, changed or not, so new accounts get a
					// stored entry.
					settings.putTable(storageKey(buddy), lifestream);
					lifestreams.put(buddy, lifestream);

					// The service is told only of a real change, and only for an account with
					// status 2 and a connection.
					if (newEnabled != enabled) {
						stateChanged = true;
						if (buddy.getStatus() == 2
							&& buddy.getConnection() != null) {
							AppHolder.getInstance().getLifestreamService().setLifestream(buddy, newEnabled, getLifestreamLimit());
						}
					}
				}
			} else {
				if (itemObject instanceof ChoiceItem) {
					ChoiceItem limit = (ChoiceItem) itemObject;
					int limitValue = settings.getInt("lifestream_limit", -1);
					// Index 3 maps to -1; index 1 maps to 20.
					int newLimit = limit.getMenu().getSelectedIndex();
					if (newLimit == limitOptions.length) {
						newLimit = -1;
					} else {
						newLimit = limitOptions[newLimit];
					}

					if (limitValue != newLimit) {
						stateChanged = true;
						settings.putInt("lifestream_limit", newLimit);
						// Toggles sit before the choice, so isLifestreamEnabled already sees the
						// flags updated in this same pass.
						Enumeration enu = AppHolder.getInstance().getAccounts().elements();
						while (enu.hasMoreElements()) {
							Account buddy = (Account) enu.nextElement();
							if (isLifestreamEnabled(buddy)
								&& buddy.getStatus() == 2
								&& buddy.getConnection() != null) {
								AppHolder.getInstance().getLifestreamService().setLifestream(buddy, true, newLimit);
							}
						}
					}
				}
			}
		}

		// One save at the end persists every table and limit written above.
		settings.save();
		return stateChanged;
	}

	public final void refreshBuddyItem(Account buddy) {
		Vector v = view.getItems();
		int size = v.size();
		for (int i = 0; i < size; i++) {
			ScreenMetrics itemObject = (ScreenMetrics) v.elementAt(i);
			if (itemObject instanceof ToggleItem) {
				ToggleItem c = (ToggleItem) itemObject;
				if (buddy.equals(c.getData())) {
					c.setEnabled(buddy.getStatus() == 2);
					// Stops at the first toggle bound to this account.
					return;
				}
			}
		}
	}

	/**
	 * Key under which an account's lifestream settings are stored.
	 */
	private static String storageKey(Account buddy) {
		// Dots become '!', so "a.b" is stored under "a!b".
		return buddy.toString().replace('.', '!');
	}
}
