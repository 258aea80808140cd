package com.obmetra.common;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;

/** quiet close for streams and readers */
public class CloseUtils {

	/**
	 * Closes c when it is not null. A failure to close is only logged, so this can be called
	 * from finally blocks and twice on the same stream.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				LogUtils.getLogger().log(Level.FINE, "close failed", e);
			}
		}
	}
}
