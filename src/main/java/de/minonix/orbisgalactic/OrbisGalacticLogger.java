/*
 * Lazily created singleton that forwards messages to a HytaleLogger at info, warning or severe
 * level, optionally with a cause. get() creates the instance on its first call and reassigns the
 * shared logger on every call.
 */
package de.minonix.orbisgalactic;

import com.hypixel.hytale.logger.HytaleLogger;

public class OrbisGalacticLogger {
	private static HytaleLogger logger;
	private static OrbisGalacticLogger instance;

	private OrbisGalacticLogger() {}

	public static OrbisGalacticLogger get() {
		if (instance == null) {
			instance = new OrbisGalacticLogger();
		}
		logger = HytaleLogger.forEnclosingClass();
		return instance;
	}

	public void info(String message) {
		logger.atInfo().log(message);
	}
	public void warn(String message) {
		logger.atWarning().log(message);
    }

	public void warn(String message, Throwable e) {
		logger.atWarning().withCause(e).log(message);
	}


    public void error(String message) {
        logger.atSevere().log(message);
    }

	public void error(String message, Throwable e) {
		logger.atSevere().withCause(e).log(message);
	}
}
