/*
 * Rebuilds the account rows on construction and whenever a listed account changes status or title,
 * since building the rows registers it as listener on each account. Each row carries its Account
 * as value, which getSelectedAccount reads back from the focused item.
 */
package unnamed;

import com.ralnerex.messenger.AccountListener;
import com.ralnerex.messenger.AppHolder;
import com.ralnerex.messenger.AppSettings;

/**
 * The settings screen listing the accounts with their status, and the command to add one.
 */
public class AccountsScreen implements AccountListener {

	private final AppHolder app;
	private final ScreenMetrics screen;

	public AccountsScreen(AppHolder app, ScreenMetrics screen) {
		this.app = app;
		this.screen = screen;
		refresh();
	}

	/**
	 * Builds the rows again: one per account, then the add command.
	 */
	public void refresh() {
		// Cleared first because refresh runs on every account change, and without it the rows
		// would pile up.
		screen.getItems().removeAllElements();
		for (int i = 0; i < app.getAccounts().size(); i++) {
			Account a = (Account) app.getAccounts().elementAt(i);
			a.addListener(this);
			// The text is the icon name between backquotes, then the title, then online only for
			// status 2, so signing in (4) shows offline.
			screen.addItem(new CommandItem(a.toString(), "`i" + a.getType().getIconName() + "`" + a.getTitle() + " - "
					+ AppSettings.getInstance().text(a.getStatus() == 2 ? "%TXT_ONLINE%" : "%TXT_OFFLINE%"), 0, a));
		}
		screen.addItem(new CommandItem("add_account", "%TXT_ADDACCOUNT%", 0, null));
		screen.invalidate();
	}

	public Account getSelectedAccount() {
		Panel f = app.getMainScreen().getFocused();
		return f instanceof CommandItem && ((CommandItem) f).getValue() instanceof Account ? (Account) ((CommandItem) f).getValue() : null;
	}

	public boolean hasAccounts() {
		return !app.getAccounts().isEmpty();
	}

	public void refreshBuddyItem(Account account) {
		refresh();
	}

	public void onBuddyRenamed(Account account) {
		refresh();
	}
}
