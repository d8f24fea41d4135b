// Stand-in for the agent: call() runs the woven method's original body, which the host hands in first.
package valvadex.agent.api.weaving;

import java.util.function.Supplier;

public class OriginMethod {
	public static Supplier<Object> body;

	public static Object call() {
		return body == null ? null : body.get();
	}
}
