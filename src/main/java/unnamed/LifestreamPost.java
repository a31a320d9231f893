package unnamed;

/**
 * A status message of a buddy, as the lifestream shows it.
 */
public class LifestreamPost {

	final Account account;
	final String buddy;
	final long time;
	final String text;

	public LifestreamPost(Account account, String buddy, long time, String text) {
		this.account = account;
		this.buddy = buddy;
		this.time = time;
		this.text = text;
	}
}
