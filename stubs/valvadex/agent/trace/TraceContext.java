// Stand-in for the agent: one traced transaction and the SQL steps recorded on it.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.api.trace.TxSql;

public class TraceContext {
	public String rs_async_sql;
	public final List<TxSql> steps = new ArrayList<TxSql>();
}
