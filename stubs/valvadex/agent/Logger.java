// Stand-in for the agent's log.
package valvadex.agent;

public class Logger {
	public static void println(String id, String message) {
		System.out.println("[" + id + "] " + message);
	}
}
