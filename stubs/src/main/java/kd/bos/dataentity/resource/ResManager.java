/*
 * Stand-in for the host platform's ResManager: there are no translations here, so the given text
 * is returned with the args formatted in.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String id, String project, Object... args) {
		return String.format(text, args);
	}
}
