package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.obmetra.send2printer.background.ServiceRunner;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueFactory;
import com.obmetra.send2printer.viewers.BrowserViewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Content shared with the app is queued, rendered in the background and sent to the printer. */
public class ShareTest extends PrintingBase {

	/** shares as another app would, then plays Android's part for the service */
	String share(Intent intent) throws Exception {
		// create() is enough, because the next line requires the activity to have finished during
		// onCreate.
		QueueJobActivity activity = Robolectric.buildActivity(QueueJobActivity.class, intent).create().get();
		assertTrue(activity.isFinishing());
		// Under Robolectric a started service does not run by itself; ServiceRunner runs it as
		// Android would.
		ServiceRunner.runStartedServices();
		// Returns null if nothing arrives within the 10 s that printed() waits.
		return printed();
	}

	/** the PostScript image operator of a picture of the given size */
	static String image(int width, int height) {
		// Width is rounded up to a multiple of 8 and height to a multiple of 2. For example, 12 x
		// 10 gives (12+7)/8*8 = 16 and (10+1)/2*2 = 10, so "16 10 1\n".
		return ((width + 7) / 8 * 8) + " " + ((height + 1) / 2 * 2) + " 1\n";
	}

	@Test
	public void plainText() throws Exception {
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello from another app");
		// Builds the activity directly so the toast can be read before the service runs.
		Robolectric.buildActivity(QueueJobActivity.class, i).create();
		// The toast names the printer and the job, which is named after the MIME type.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Print Job Queued for Office: text/plain"));
		ServiceRunner.runStartedServices();
		assertTrue(printed().contains("(Hello from another app) show"));
		// sent jobs leave the queue
		assertEquals(0, PrintQueueFactory.getOrCreateRawQueue(pqInfo).getJobCount());
	}

	@Test
	public void textFile() throws Exception {
		// the file URI spells the space as %20
		File f = file("my note.txt", "first line\nsecond line\n".getBytes());
		String out = share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain"));
		assertTrue(out.contains("(first line) show\n") && out.contains("(second line) show\n"));
	}

	@Test
	public void contentTextStream() throws Exception {
		Uri uri = Uri.parse("content://some.app/docs/7");
		// The shadow ContentResolver returns this stream when the URI is opened.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("streamed text".getBytes()));
		String out = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri));
		assertTrue(out.contains("(streamed text) show"));
	}

	@Test
	public void imageFileAndContent() throws Exception {
		File f = file("my photo.png", png(40, 30));
		assertTrue(share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "image/png")).contains(image(40, 30)));

		Uri uri = Uri.parse("content://media/external/images/media/3");
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(24, 20)));
		assertTrue(share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)).contains(image(24, 20)));

		// a link to a picture on the web, and a bare host link with no path to name the job by
		String host = serve("/", png(12, 10));
		assertTrue(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, host + "pic.png")).contains(image(12, 10)));
		// The bare URL has only "/" as its path, so there is no file name to take the job name
		// from.
		assertTrue(share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(host), "image/png")).contains(image(12, 10)));
	}

	@Test
	public void contact() throws Exception {
		SqlProvider.registerContacts(png(16, 12));
		String out = share(new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/1")));
		// The name comes from person 1 in the people table that registerContacts fills.
		assertTrue(out.contains("(Display Name: Smith, John) show"));
		// phones and companies number their types their own way
		assertTrue(out.contains("(Company: Acme) show") && out.contains("(Type: Work) show"));
		// Parentheses inside a PostScript string are escaped with a backslash, which Java writes
		// as "\\(".
		assertTrue(out.contains("(Phone \\(Work\\): 555-0100 \\(preferred\\)) show"));
		assertTrue(out.contains("(Email \\(Work\\): john@example.com) show"));
		// The single notes value "Birthday:: 1 May; likes tea" comes out as two lines, Notes and
		// Birthday.
		assertTrue(out.contains("(Notes: likes tea) show") && out.contains("(Birthday: 1 May) show"));
		assertTrue(out.contains(image(16, 12)));
	}

	@Test
	public void openIntentsNoteAndShoppingList() throws Exception {
		// register opens a new in-memory database, so the tables are created after it.
		SqlProvider.register("org.openintents.notepad", "org.openintents.shopping");
		SqlProvider.db.execSQL("create table notes (_id integer, title text, note text, modified integer, tags text)");
		SqlProvider.db.execSQL("insert into notes values (4, 'Groceries', 'milk and bread', 0, 'home')");
		// The path notes/4 makes SqlProvider select the row of notes whose _id is 4.
		String note = share(new Intent(Intent.ACTION_SEND, Uri.parse("content://org.openintents.notepad/notes/4")));
		assertTrue(note.contains("(Title: Groceries) show") && note.contains("(Tags: home) show") && note.contains("(milk and bread) show"));

		SqlProvider.db.execSQL("create table lists (_id integer, name text, modified integer)");
		SqlProvider.db.execSQL("insert into lists values (2, 'Market', 0)");
		SqlProvider.db.execSQL("create table contains (_id integer, item_name text, item_image text, status integer, item_id integer, list_id integer,"
				+ " item_price integer, quantity integer, item_tags text, share_created_by text, share_modified_by text, modified integer)");
		// A price of 250 prints as "$2.50", and status 1 prints as "want to buy".
		SqlProvider.db.execSQL("insert into contains values (1, 'Apples', null, 1, 11, 2, 250, 3, 'fruit', null, null, 1)");
		// Status 3 marks an item removed from the list; the last assertion below expects it to be
		// missing from the output.
		SqlProvider.db.execSQL("insert into contains values (2, 'Gone', null, 3, 12, 2, 100, 1, null, null, null, 2)");
		String list = share(new Intent(Intent.ACTION_SEND, Uri.parse("content://org.openintents.shopping/lists/2")));
		assertTrue(list.contains("(Shopping List Name: Market) show"));
		assertTrue(list.contains("(Item Name: Apples) show") && list.contains("(Price: $2.50) show") && list.contains("(Status: want to buy) show"));
		// items removed from the list are left out
		assertTrue(!list.contains("Gone"));
	}

	@Test
	public void htcMailMessage() throws Exception {
		SqlProvider.register("mail");
		SqlProvider.db.execSQL("create table messages (_id integer, _date text, _from text, _to text, _cc text, _bcc text, _subject text, _text text)");
		SqlProvider.db.execSQL("insert into messages values (9, 'today', 'ann@example.com', 'bob@example.com', null, null, 'Lunch', 'At noon?')");
		String out = share(new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail/messages/9")));
		assertTrue(out.contains("(From: ann@example.com) show") && out.contains("(Subject: Lunch) show") && out.contains("(Text: At noon?) show"));
	}

	/** shares content that cannot be read: its job fails instead of waiting for ever */
	PrintJob.STATUS failedShare(Intent intent) throws Exception {
		Robolectric.buildActivity(QueueJobActivity.class, intent).create();
		ServiceRunner.runStartedServices();
		PrintQueue queue = PrintQueueFactory.getOrCreateRawQueue(pqInfo);
		// A failed job stays in the queue. It is removed after peeking so that the next
		// failedShare call peeks its own job.
		PrintJob job = queue.peek();
		queue.remove(job);
		return job.getStatus();
	}

	@Test
	public void unreadableNoteListAndMailFailTheirJobs() throws Exception {
		SqlProvider.register("org.openintents.notepad", "org.openintents.shopping", "mail");
		// The notes table lacks the note column, so the render fails.
		SqlProvider.db.execSQL("create table notes (_id integer, title text)");
		SqlProvider.db.execSQL("insert into notes values (4, 'no text column')");
		assertEquals(PrintJob.STATUS.RenderFailed, failedShare(new Intent(Intent.ACTION_SEND, Uri.parse("content://org.openintents.notepad/notes/4"))));
		SqlProvider.db.execSQL("create table lists (_id integer, name text)");
		// The lists table lacks the modified column.
		SqlProvider.db.execSQL("insert into lists values (2, 'no modified column')");
		assertEquals(PrintJob.STATUS.RenderFailed, failedShare(new Intent(Intent.ACTION_SEND, Uri.parse("content://org.openintents.shopping/lists/2"))));
		SqlProvider.db.execSQL("create table messages (_id integer, _date text)");
		// The messages table has no row 8 and lacks the message columns.
		assertEquals(PrintJob.STATUS.RenderFailed, failedShare(new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail/messages/8"))));
	}

	@Test
	public void pictureStream() throws Exception {
		File f = pictureStreamFile();
		String out = share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/x-android-picture-stream"));
		assertTrue(out.contains(image(32, 18)));
	}

	@Test
	public void testPage() throws Exception {
		// The test page needs no data, only the "test/page" type.
		String out = share(new Intent(Intent.ACTION_VIEW).setType("test/page"));
		assertTrue(out.contains("(*** Test Page from Android***) show"));
		assertTrue(out.contains("(Printer Type: POSTSCRIPT_BW) show"));
		assertTrue(out.contains("(Network Protocol: RAW://127.0.0.1:" + pqInfo.getPort() + ") show"));
		// the printer picture, 96 x 64
		assertTrue(out.contains(image(96, 64)));
	}

	@Test
	public void webPagesOpenTheBrowserView() throws Exception {
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/page.html");
		Robolectric.buildActivity(QueueJobActivity.class, i).create();
		// An http link shared as text opens the browser view instead of being queued.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(BrowserViewActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://127.0.0.1/page.html", browser.getStringExtra(BrowserViewActivity.EXTRA_KEY_URL));

		i = new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_TEXT, "<p>hi</p>");
		Robolectric.buildActivity(QueueJobActivity.class, i).create();
		// HTML text is handed to the browser view as content rather than as a URL.
		assertEquals("<p>hi</p>", shadowOf(app).getNextStartedActivity().getStringExtra(BrowserViewActivity.EXTRA_KEY_CONTENT));
		assertEquals(0, PrintQueueFactory.getOrCreateRawQueue(pqInfo).getJobCount());
	}

	@Test
	public void unknownContentIsNotQueued() throws Exception {
		Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.pdf"), "application/pdf");
		Robolectric.buildActivity(QueueJobActivity.class, i).create();
		// A PDF file URI is rejected with a toast, and neither a job nor a service start follows.
		assertEquals("Unknown URI: file:///sdcard/a.pdf", ShadowToast.getTextOfLatestToast());
		assertEquals(0, PrintQueueFactory.getOrCreateRawQueue(pqInfo).getJobCount());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
