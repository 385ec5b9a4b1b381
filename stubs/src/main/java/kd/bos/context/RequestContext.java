/*
 * Stand-in for the host platform's RequestContext: the current request's context, held per
 * thread, carrying the account id.
 */
package kd.bos.context;

public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private final String accountId;

	public RequestContext(String accountId) {
		this.accountId = accountId;
	}

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext context) {
		CURRENT.set(context);
	}

	public String getAccountId() {
		return accountId;
	}
}
