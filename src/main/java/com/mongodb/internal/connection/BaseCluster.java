/*
 * Before each server selection, sync or async, copies this cluster's current description into the
 * static DefaultServerConnection.weaveClusterDescription, where getMongoAddress later reads it to
 * label traced commands. It then returns whatever OriginMethod.call() yields.
 */
package com.mongodb.internal.connection;

import com.mongodb.connection.ClusterDescription;
import com.mongodb.internal.async.SingleResultCallback;
import com.mongodb.selector.ServerSelector;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract class BaseCluster {
	
    private volatile ClusterDescription description;

    public ServerTuple selectServer(ServerSelector serverSelector) {
    	DefaultServerConnection.weaveClusterDescription = description;
    	
        return (ServerTuple)OriginMethod.call();
    }

    public void selectServerAsync(ServerSelector serverSelector, SingleResultCallback<Server> callback) {
    	DefaultServerConnection.weaveClusterDescription = description;
    	
        OriginMethod.call();
    }
	
}
