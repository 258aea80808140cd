package com.obmetra.send2printer.content_renderer.openintents;

import android.net.Uri;

/**
 * The lists and items contract of the OpenIntents shopping list provider, as far as
 * ShoppingRenderer reads it.
 */
public final class Shopping {
	public static final class Lists {
		/** the shopping lists; one list is this URI with its id appended */
		public static final Uri CONTENT_URI = Uri.parse("content://org.openintents.shopping/lists");
	}

	public static final class ContainsFull {
		/** the items of all lists joined with their list entries, selected by list_id */
		public static final Uri CONTENT_URI = Uri.parse("content://org.openintents.shopping/containsfull");
	}

	public static final class Status {
		/** the display name of an item status: 1 want to buy, 2 bought, 3 removed from list */
		public static String getStatus(long status) {
			if (status == 1)
				return "want to buy";
			if (status == 2)
				return "bought";
			if (status == 3)
				return "removed from list";
			return "unknown";
		}
	}
}
