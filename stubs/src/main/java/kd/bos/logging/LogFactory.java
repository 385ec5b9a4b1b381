/*
 * Stand-in for the host platform's LogFactory: a Log named after the class, over the JDK's logging.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz.getName()));
	}
}
