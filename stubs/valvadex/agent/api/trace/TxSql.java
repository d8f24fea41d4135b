// Stand-in for the agent: one SQL step, recorded on its transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxSql {
	public final String address, sql, param;
	public final int elapsed;

	private TxSql(String address, String sql, String param, int elapsed) {
		this.address = address;
		this.sql = sql;
		this.param = param;
		this.elapsed = elapsed;
	}

	public static void sql(TraceContext ctx, String address, String sql, String param, int elapsed, Throwable error) {
		ctx.steps.add(new TxSql(address, sql, param, elapsed));
	}
}
