package com.obmetra.common;

import java.util.logging.Logger;

/** the one logger the library writes to */
public class LogUtils {
	static final Logger g_logger = Logger.getLogger("com.obmetra");

	public static Logger getLogger() {
		return g_logger;
	}
}
