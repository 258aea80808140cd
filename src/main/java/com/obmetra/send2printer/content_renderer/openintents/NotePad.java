package com.obmetra.send2printer.content_renderer.openintents;

import android.net.Uri;

/**
 * The notes contract of the OpenIntents notepad provider, as far as NotepadRenderer reads it.
 */
public final class NotePad {
	public static final class Notes {
		/** the collection of notes; a single note is this URI with its id appended */
		public static final Uri CONTENT_URI = Uri.parse("content://org.openintents.notepad/notes");
	}
}
