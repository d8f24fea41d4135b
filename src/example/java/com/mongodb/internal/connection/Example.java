/*
 * Runs one traced transaction against a cluster and connection built without a running server,
 * then prints the steps it records. It turns the command-line addresses into a replica-set cluster
 * description, sets it into a BaseCluster by reflection and runs a sync and an async server
 * selection. It then sends the command both ways through a DefaultServerConnection whose original
 * body returns {"ok": 1}. The transaction must begin before the selections and commands so their
 * steps land on this thread's context, and it ends only after all of them.
 */
package com.mongodb.internal.connection;

import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ConnectionDescription;
import com.mongodb.connection.ServerConnectionState;
import com.mongodb.connection.ServerDescription;
import com.mongodb.connection.ServerType;
import com.mongodb.internal.selector.WritableServerSelector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContextManager;

/**
 * Plays the agent and the driver: args are a database, a command as JSON and server addresses
 * host:port, the first the primary.
 */
public class Example {
	/**
	 * args[0] is the database, args[1] is the command as JSON and args[2] onward are the
	 * addresses, so fewer than two arguments fails at the first array read.
	 */
	public static void main(String[] args) throws Exception {
		String database = args[0];
		BsonDocument command = BsonDocument.parse(args[1]);
		List<ServerDescription> servers = new ArrayList<ServerDescription>();
		for (int i = 2; i < args.length; i++) {
			// Only i == 2, the first address, becomes the primary; for args "db {ping:1} h1:1
			// h2:2", h1:1 is the primary and h2:2 a secondary.
			servers.add(ServerDescription.builder().address(new ServerAddress(args[i])).state(ServerConnectionState.CONNECTED)
					.type(i == 2 ? ServerType.REPLICA_SET_PRIMARY : ServerType.REPLICA_SET_SECONDARY).build());
		}

		TraceContextManager.begin();
		BaseCluster cluster = new BaseCluster() {
		};
		// The field is declared on BaseCluster, so it is fetched from that class rather than from
		// the anonymous subclass.
		Field description = BaseCluster.class.getDeclaredField("description");
		description.setAccessible(true);
		description.set(cluster, new ClusterDescription(ClusterConnectionMode.MULTIPLE, ClusterType.REPLICA_SET, servers));
		cluster.selectServer(new WritableServerSelector());
		cluster.selectServerAsync(new WritableServerSelector(), null);

		final BsonDocument reply = BsonDocument.parse("{\"ok\": 1}");
		// Every call of the original command body now yields this reply, so the printed reply is
		// {"ok": 1}.
		OriginMethod.body = () -> reply;
		DefaultServerConnection connection = new DefaultServerConnection() {
			public ConnectionDescription getDescription() {
				return null;
			}
		};
		System.out.println("reply: " + connection.command(database, command, null, null, null, null, null, null, true, null, null));
		connection.commandAsync(database, command, null, null, null, null, null, null, true, null, null, null);

		// end() both returns and removes the thread's context, so the steps are read once, after
		// all calls.
		for (TxSql step : TraceContextManager.end().steps) {
			System.out.println(step.address + " | " + step.sql + " | " + step.param + " | " + step.elapsed + " ms");
		}
	}
}
