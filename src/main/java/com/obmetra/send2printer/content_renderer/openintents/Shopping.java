package com.obmetra.send2printer.content_renderer.openintents;

import android.net.Uri;

/**
 * The lists and items contract of the OpenIntents shopping list provider, as far as
 * ShoppingRenderer reads it.
 */
public final class Shopping {
	public static final String AUTHORITY = "org.openintents.shopping";

	public static final class Lists {
		/** the shopping lists; one list is this URI with its id appended */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/lists");
	}

	public static final class ContainsFull {
		/** the items of all lists joined with their list entries, selected by list_id */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/containsfull");
	}

	public static final class Status {
		public static final long WANT_TO_BUY = 1;
		public static final long BOUGHT = 2;
		public static final long REMOVED_FROM_LIST = 3;

		/** the display name of an item status */
		public static String getStatus(long status) {
			if (status == WANT_TO_BUY)
				return "want to buy";
			if (status == BOUGHT)
				return "bought";
			if (status == REMOVED_FROM_LIST)
				return "removed from list";
			return "unknown";
		}
	}
}
