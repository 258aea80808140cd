/*
 * Prints a shopping list and its items from a content provider as plain text. getShoppingList
 * reads the list row from the job URI, then runs a second query over ContainsFull for that list's
 * items, ordered by modification time. renderJob formats the list with ShoppingList.appendTo,
 * which writes a header and then each item. It writes the wrapped text into a spool file through a
 * printer renderer and marks the job Queued, or RenderFailed on any error. ProviderImpl picks this
 * renderer by URI prefix.
 */
package com.obmetra.send2printer.content_renderer.openintents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.send2printer.content_renderer.ContentRendererFactory;
import com.obmetra.send2printer.content_renderer.ContentRendererInterface;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShoppingRenderer extends ContentRendererInterface.Stub {
	public static final String TAG = ShoppingRenderer.class.getSimpleName();

	public static class ShoppingItem {
		/**
		 * Prints name, formatted price, status text and tags; quantity and id are loaded but not
		 * printed here.
		 */
		public void appendTo(StringBuilder buf) {
			// status 3 marks a deleted item
			if (_status != 3L) {
				buf.append("   Item Name: ").append(_name).append("\n");
				buf.append("   Price: ").append(_price).append("\n");      
				buf.append("   Status: ").append(Shopping.Status.getStatus(_status)).append("\n");      
				buf.append("   Tags: ").append(_tags).append("\n");      
				buf.append("\n");
			}
		}
		public long _id;
		public String _name;
		public String _price;
		public long _quantity;
		public String _tags;
		public long _status; 
	}
	/**
	 * Column list for the ContainsFull item query. getShoppingList looks up six of these by name
	 * with getColumnIndexOrThrow, so removing any of those six makes loading throw.
	 */
	public static final String[] PROJECTION_CONTAINS_FULL = {
		"_id",
		"item_name",
		"item_image",
		"status",
		"item_id",
		"list_id",
		"item_price",
		"quantity",
		"item_tags",
		"share_created_by",
		"share_modified_by"

	};
	public static class ShoppingList {
		/**
		 * Items print in the order they were added to _items, which is the query's ascending
		 * modified order.
		 */
		public void appendTo(StringBuilder buf) {
		      buf.append("Shopping List Name: ").append(_name).append("\n");
		      buf.append("Modified: ").append(StringUtils.dateTimeToString(_modified)).append("\n");
		      buf.append("\n");
		      for (ShoppingItem item : _items) {
		    	  item.appendTo(buf);
		      }
		}
		public long _id;
		public String _name;
		public Date _modified;
		public List<ShoppingItem> _items;
	}
	
	/**
	 * If the list cursor is null or empty, the item query is never run and the list comes back
	 * with its fields unset.
	 */
	static public ShoppingList getShoppingList(Context context, Uri uri) {
		final ShoppingList list = new ShoppingList();

		Cursor c = null;
		Cursor ci = null;
		try {
			c = context.getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				
				final int COLUMN_INDEX_ID        = c.getColumnIndexOrThrow("_id");
				final int COLUMN_INDEX_NAME      = c.getColumnIndexOrThrow("name");
				final int COLUMN_INDEX_MODIFIED  = c.getColumnIndexOrThrow("modified");

				list._id = c.getLong(COLUMN_INDEX_ID);
				list._name = c.getString(COLUMN_INDEX_NAME);
				list._modified = new Date(c.getLong(COLUMN_INDEX_MODIFIED));
				list._items = new ArrayList<ShoppingItem>();
				
				// The list id is bound as a string parameter for list_id. If this query returns
				// null, the loop is skipped and the list prints with no items.
				ci = context.getContentResolver().query(Shopping.ContainsFull.CONTENT_URI, PROJECTION_CONTAINS_FULL,
				          "list_id = ?", new String[] { "" + list._id }, 
				          "contains.modified ASC");
				while (ci != null && ci.moveToNext()) {
					ShoppingItem item = new ShoppingItem();
					
					final int COLUMN_INDEX_ITEM_ID    = ci.getColumnIndexOrThrow("item_id");
					final int COLUMN_INDEX_ITEM_NAME = ci.getColumnIndexOrThrow("item_name");
					final int COLUMN_INDEX_PRICE      = ci.getColumnIndexOrThrow("item_price");
					final int COLUMN_INDEX_QUANTITY  = ci.getColumnIndexOrThrow("quantity");
					final int COLUMN_INDEX_TAGS  = ci.getColumnIndexOrThrow("item_tags");
					final int COLUMN_INDEX_STATUS  = ci.getColumnIndexOrThrow("status");

					item._id = ci.getLong(COLUMN_INDEX_ITEM_ID);
					item._name = ci.getString(COLUMN_INDEX_ITEM_NAME);
					// price is stored in cents
					item._price = "$" + String.format("%1$.2f", ci.getLong(COLUMN_INDEX_PRICE) / 100.0f);
					item._quantity = ci.getLong(COLUMN_INDEX_QUANTITY);
					item._tags = ci.getString(COLUMN_INDEX_TAGS);
					if (item._tags == null)
						item._tags = "";
					item._status = ci.getLong(COLUMN_INDEX_STATUS);
					list._items.add(item);
				}
				
			}
		}
		finally
		{
			// Both cursors are closed here, so the item cursor is released even if reading a row
			// throws part-way.
			if (c != null)
				c.close();
			if (ci != null)
				ci.close();
		}
		return list;
	}
	
	@Override
    public void renderJob(Context context, PrintQueue queue, PrintJob job) {
		ShoppingList list = null;
	    // A load failure is logged. The list stays null and the job is marked RenderFailed.
	    try {
	    	Uri uri = Uri.parse(job.getDataUri());
	    	list = getShoppingList(context, uri);
		} catch (Exception e) {
			Log.e(TAG, "could not load text content " + job.getDataUri(), e);
		}

	    if (list != null) {
	    	File spoolFile = null;
	    	OutputStream os = null;
	    	try {
	        	PrintQueueInfo pqInfo = queue.getPrintQueueInfo();
	        	spoolFile = pqInfo.createSpoolFile();
	    		os = new FileOutputStream(spoolFile);
	    		PrinterRendererInterface renderer = PrinterRendererFactory.getSingleton().createPrinterRenderer(pqInfo.getPrinterType(), os);
	    		renderer.startJob();
	    		StringBuilder buf = new StringBuilder();
	    		list.appendTo(buf);
	    		PrinterRenderUtils.addTextWithWrapping(renderer, buf.toString());
	    		renderer.endJob();
	    		// Closing the stream before attaching the file means the job is only queued with a
	    		// fully written spool file.
	    		CloseUtils.close(os);
	            job.setSpoolFile(spoolFile);
	            queue.changeJobStatus(job, PrintJob.STATUS.Queued);
	    	}
	    	catch(Exception e) {
	    		// On a render error the partial spool file is removed before the job is marked
	    		// RenderFailed.
	    		CloseUtils.close(os);
	    		if (spoolFile != null)
	    			spoolFile.delete();
	    		Log.e(TAG, "could not render text content " + job.getDataUri(), e);
	            queue.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
	    	}
	    } else
	    	queue.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
	}

	public static class ProviderImpl implements ContentRendererFactory.ProviderInterface {
		@Override
		public ContentRendererInterface createContentRenderer(Context context, String strUri, String strData,
				String strMimeType, PrintQueueInfo pqInfo) {
			ContentRendererInterface output = null;

			if (strUri != null) {
				// Any URI beginning with the lists URI, including the bare one, gets this
				// renderer; a null or non-matching URI returns null.
				if (strUri.startsWith(Shopping.Lists.CONTENT_URI.toString())) {
					output = new ShoppingRenderer();
				}
			}

			return output;
		}
	}

}
