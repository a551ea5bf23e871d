/*
 * Opens the Facebook share page in a browser, passing the comic address as its u parameter,
 * through the activity given to the constructor.
 */
package cz.galrirex.aloisnebel;

import android.content.Intent;
import android.net.Uri;

/**
 * Shares the comic's web address on Facebook through its share page in the browser.
 */
public class ShareManager {

	static final String COMIX_URL = "http://www.comic-site.example";
	static final String FACEBOOK_SHARE_URL = "https://www.facebook.com/sharer/sharer.php?u=";

	private MainActivity activity;

	public ShareManager(MainActivity activity) {
		this.activity = activity;
	}

	public void shareFacebook() {
		// Uri.encode escapes the address, so its ":" and "/" arrive as %3A and %2F inside the
		// query.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_SHARE_URL + Uri.encode(COMIX_URL)));
		activity.startActivity(browserIntent);
	}
}
