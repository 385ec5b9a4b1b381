/*
 * Stand-in for the host platform's LogServiceHelper: the host keeps application log entries in its
 * own store; here each entry is written to the log.
 */
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceHelper {

	private static final Log logger = LogFactory.getLog(LogServiceHelper.class);

	public static void addLog(AppLogInfo appLogInfo) {
		logger.warn("application log: " + appLogInfo);
	}
}
