// Stand-in for the agent: the transaction of the current thread, null outside one.
package valvadex.agent.trace;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext begin() {
		TraceContext ctx = new TraceContext();
		local.set(ctx);
		return ctx;
	}

	public static TraceContext end() {
		TraceContext ctx = local.get();
		local.remove();
		return ctx;
	}
}
