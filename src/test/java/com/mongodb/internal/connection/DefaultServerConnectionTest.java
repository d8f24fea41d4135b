/*
 * Checks the tracing woven into DefaultServerConnection: each command run inside a transaction
 * adds one step with an address, a command text, a parameter and an elapsed time. The address
 * comes from the last selected cluster, then from the database address, then the text "mongodb".
 * The command text depends on the WeaveConf flags, which are reloaded through ConfObserver. Each
 * test starts from cleared properties, null static address fields, no original body and a fresh
 * context, because these are static and shared across tests.
 */
package com.mongodb.internal.connection;

import static org.junit.Assert.*;

import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ConnectionDescription;
import com.mongodb.connection.ServerConnectionState;
import com.mongodb.connection.ServerDescription;
import com.mongodb.connection.ServerType;
import com.mongodb.internal.async.SingleResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.bson.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.mongodb4_4.WeaveConf;

public class DefaultServerConnectionTest {
	/**
	 * The property is set in the static block, before the first read of WeaveConf, so paramAtLoad
	 * keeps the value taken when that class loaded, even though setUp clears the property later.
	 */
	static final boolean paramAtLoad;

	static {
		System.setProperty("trace_mongodb_param_enabled", "true");
		paramAtLoad = WeaveConf.trace_mongodb_param_enabled;
	}

	/**
	 * The three subclasses differ only in their names; the older commandAsync test shows that only
	 * these three lead to a recorded step.
	 */
	static class Callback implements SingleResultCallback<Object> {
		public void onResult(Object result, Throwable t) {
		}
	}

	static class AsyncOperationHelperCallback extends Callback {
	}

	static class MixedBulkWriteOperationCallback extends Callback {
	}

	static class CommandOperationHelperCallback extends Callback {
	}

	final DefaultServerConnection connection = new DefaultServerConnection() {
		public ConnectionDescription getDescription() {
			return null;
		}
	};
	/**
	 * In the recorded text the filter value is hidden or dropped, while "limit": 5 stays as it is.
	 */
	final BsonDocument find = BsonDocument.parse("{\"find\": \"users\", \"filter\": {\"age\": 3}, \"limit\": 5}");
	TraceContext ctx;

	@Before
	public void setUp() {
		// Clearing the properties alone leaves the flags WeaveConf has already read, so the
		// observers are run afterwards to reload them to their defaults.
		System.clearProperty("trace_mongodb_param_enabled");
		System.clearProperty("_deprecated_trace_mongodb_sql_enabled");
		ConfObserver.run();
		DefaultServerConnection.weaveDatabaseAddress = null;
		DefaultServerConnection.weaveClusterDescription = null;
		OriginMethod.body = null;
		// ctx is kept because some tests end the transaction themselves, after which the context
		// can no longer be reached through the manager.
		ctx = TraceContextManager.begin();
	}

	@After
	public void tearDown() {
		TraceContextManager.end();
	}

	Object command(BsonDocument command) {
		return connection.command("db", command, null, null, null, null, null, null, true, null, null);
	}

	/**
	 * It busy-waits instead of sleeping, so at least the given time passes inside the original
	 * body; 20000000 ns is 20 ms.
	 */
	static void spin(long nanos) {
		for (long end = System.nanoTime() + nanos; System.nanoTime() < end;) {
		}
	}

	@Test
	public void commandRecordsStepInTransactionOnly() {
		OriginMethod.body = () -> {
			spin(20000000);
			return "reply";
		};
		assertEquals("reply", command(find));
		assertEquals(1, ctx.steps.size());
		TxSql step = ctx.steps.get(0);
		assertEquals("mongodb", step.address);
		assertEquals("db {\"find\":users}", step.sql);
		assertEquals("", step.param);
		// Elapsed is in milliseconds: 20 ms of spinning must read at least 20, and the upper bound
		// only guards against a unit mistake.
		assertTrue(step.elapsed >= 20 && step.elapsed < 1000);
		// Once the transaction has ended, the command still returns its reply, but no step is
		// added to the old context.
		TraceContextManager.end();
		assertEquals("reply", command(find));
		assertEquals(1, ctx.steps.size());
	}

	@Test
	public void elapsedTruncatesTheDuration() {
		OriginMethod.body = () -> {
			// 300000 ns is 0.3 ms, under one millisecond, so each of the ten steps must read 0.
			spin(300000);
			return null;
		};
		for (int i = 0; i < 10; i++) {
			command(find);
		}
		for (TxSql step : ctx.steps) {
			assertEquals(0, step.elapsed);
		}
	}

	@Test
	public void failingCommandRecordsStepAndThrows() {
		OriginMethod.body = () -> {
			throw new IllegalStateException("down");
		};
		try {
			command(find);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("down", e.getMessage());
		}
		assertEquals(1, ctx.steps.size());
	}

	@Test
	public void emptyCommandIsLogged() {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is swapped to capture the log line and is restored in finally even if the
		// command throws.
		System.setOut(new PrintStream(log));
		try {
			command(new BsonDocument());
		} finally {
			System.setOut(out);
		}
		assertTrue(ctx.steps.isEmpty());
		assertTrue(log.toString().startsWith("[mongodb-4.4]"));
	}

	@Test
	public void commandAsyncRecordsStep() {
		connection.commandAsync("db", find, null, null, null, null, null, null, true, null, null, new Callback());
		assertEquals("db {\"find\":users}", ctx.steps.get(0).sql);
	}

	@Test
	public void olderCommandAsyncRecordsForOperationHelpersOnly() {
		// With a plain callback, the ten-argument overload records nothing.
		connection.commandAsync("db", find, null, null, null, null, true, null, null, new Callback());
		assertTrue(ctx.steps.isEmpty());
		for (Callback callback : new Callback[] {new AsyncOperationHelperCallback(), new MixedBulkWriteOperationCallback(), new CommandOperationHelperCallback()}) {
			connection.commandAsync("db", find, null, null, null, null, true, null, null, callback);
		}
		assertEquals(3, ctx.steps.size());
	}

	ServerDescription server(String address, ServerType type) {
		return ServerDescription.builder().address(new ServerAddress(address)).state(ServerConnectionState.CONNECTED).type(type).build();
	}

	@Test
	public void selectedClusterGivesStepAddress() throws Exception {
		BaseCluster cluster = new BaseCluster() {
		};
		Field description = BaseCluster.class.getDeclaredField("description");
		description.setAccessible(true);
		description.set(cluster, new ClusterDescription(ClusterConnectionMode.MULTIPLE, ClusterType.REPLICA_SET,
				Arrays.asList(server("h1:1", ServerType.REPLICA_SET_PRIMARY), server("h2:2", ServerType.REPLICA_SET_SECONDARY))));
		// After a selection, the step address lists each server as host:port[TYPE],
		// comma-separated, in the description's order.
		cluster.selectServer(null);
		command(find);
		assertEquals("h1:1[REPLICA_SET_PRIMARY],h2:2[REPLICA_SET_SECONDARY]", ctx.steps.get(0).address);
		// With an empty server list, the address is the empty string, not a fallback.
		description.set(cluster, new ClusterDescription(ClusterConnectionMode.MULTIPLE, ClusterType.REPLICA_SET, Collections.emptyList()));
		cluster.selectServerAsync(null, null);
		assertEquals("", connection.getMongoAddress());
	}

	@Test
	public void addressFallsBackToDatabaseAddressThenMongodb() {
		// Without a selected cluster or a database address, the address falls back to "mongodb".
		assertEquals("mongodb", connection.getMongoAddress());
		DefaultServerConnection.weaveDatabaseAddress = "db1:27017";
		assertEquals("db1:27017", connection.getMongoAddress());
	}

	@Test
	public void commandTextFollowsFlags() {
		WeaveConf.trace_mongodb_param_enabled = true;
		// With the param flag on, the filter becomes ? in the text and its JSON goes to the param.
		assertArrayEquals(new String[] {"db {\"find\":users, \"filter\":?, \"limit\":5}", "{\"age\": 3}"}, connection.sqlAndParamBuild("db", find));
		// The deprecated sql flag wins over the param flag: the whole command JSON is used and the
		// param is null.
		WeaveConf._deprecated_trace_mongodb_sql_enabled = true;
		assertArrayEquals(new String[] {find.toJson(), null}, connection.sqlAndParamBuild("db", find));
	}

	@Test
	public void toStringRendersListedTypes() {
		// Binary data renders as its byte list, an array as its elements' toString, and null as an
		// unsupported type.
		String[] expected = {"1.5", "s", "{\"a\": 1}", "[BsonInt32{value=1}]", "[1, 2]", "true", "7", "^a", "f()", "sym", "1", "8", "Unsupported type: NULL"};
		BsonValue[] values = {new BsonDouble(1.5), new BsonString("s"), new BsonDocument("a", new BsonInt32(1)), new BsonArray(Arrays.asList(new BsonInt32(1))),
				new BsonBinary(new byte[] {1, 2}), BsonBoolean.TRUE, new BsonDateTime(7), new BsonRegularExpression("^a"), new BsonJavaScript("f()"),
				new BsonSymbol("sym"), new BsonInt32(1), new BsonInt64(8), BsonNull.VALUE};
		for (int i = 0; i < values.length; i++) {
			assertEquals(expected[i], connection.toString(values[i]));
		}
		// A new ObjectId is random, so only its hex form is checked.
		BsonObjectId id = new BsonObjectId();
		assertTrue(connection.toString(id).contains(id.getValue().toHexString()));
	}

	@Test
	public void weaveConfTakesConfigurationAndItsChanges() {
		// After the property is cleared in setUp and the observers rerun, the param flag reads
		// false, which shows that WeaveConf rereads both flags on each run.
		assertTrue(paramAtLoad);
		System.setProperty("_deprecated_trace_mongodb_sql_enabled", "true");
		ConfObserver.run();
		assertTrue(WeaveConf._deprecated_trace_mongodb_sql_enabled);
		assertFalse(WeaveConf.trace_mongodb_param_enabled);
	}
}
