/*
 * Holds the two switches that shape recorded MongoDB command text, read from Configure with a
 * default of false. The static block loads them once and registers config() with ConfObserver
 * under weaving_plugin_title, so it can be rerun to reload them.
 */
package valvadex.mongodb4_4;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@mongodb-4.4";

	public static boolean trace_mongodb_param_enabled = false;

	public static boolean _deprecated_trace_mongodb_sql_enabled = false;

	static {
		config();
		ConfObserver.add(WeaveConf.weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		
		trace_mongodb_param_enabled = conf.getBoolean("trace_mongodb_param_enabled", false);
		
		_deprecated_trace_mongodb_sql_enabled = conf.getBoolean("_deprecated_trace_mongodb_sql_enabled", false);
	}
}
