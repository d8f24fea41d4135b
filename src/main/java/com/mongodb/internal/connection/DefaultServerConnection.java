/*
 * Times each MongoDB command run on a connection and, when the calling thread has a trace context,
 * records it through TxSql with a server label and a text form of the command. The command method
 * and both commandAsync overloads share one pattern: note the start time, run OriginMethod.call(),
 * then in a finally block build the text with sqlAndParamBuild, take the label from
 * getMongoAddress and clear ctx.rs_async_sql. The label comes from the static
 * weaveClusterDescription, which BaseCluster sets during server selection, so it reflects
 * whichever selection ran last on any thread. Recording errors are logged and do not replace the
 * command's own result or exception.
 */
package com.mongodb.internal.connection;

import com.mongodb.ReadPreference;
import com.mongodb.RequestContext;
import com.mongodb.ServerApi;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ConnectionDescription;
import com.mongodb.connection.ServerDescription;
import com.mongodb.internal.async.SingleResultCallback;
import com.mongodb.internal.session.SessionContext;
import com.mongodb.lang.Nullable;

import java.util.Arrays;
import java.util.Set;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.FieldNameValidator;
import org.bson.codecs.Decoder;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.mongodb4_4.WeaveConf;

@Weaving
public abstract class DefaultServerConnection {
	
	private InternalConnection wrapped;
	private ClusterConnectionMode clusterConnectionMode;
	/**
	 * Fallback label used by getMongoAddress only while weaveClusterDescription is null; being
	 * static, it is shared by every connection and thread.
	 */
	public static String weaveDatabaseAddress = null;
	/**
	 * Written by BaseCluster on each server selection and read by getMongoAddress; as an
	 * unsynchronised static it holds the last value any thread stored.
	 */
	public static ClusterDescription weaveClusterDescription = null;
	
	public abstract ConnectionDescription getDescription();
	
	public <T> T command(final String database, final BsonDocument command, final FieldNameValidator fieldNameValidator, final ReadPreference readPreference,
            final Decoder<T> commandResultDecoder, final SessionContext sessionContext, @Nullable final ServerApi serverApi, final RequestContext requestContext,
            final boolean responseExpected, final SplittablePayload payload, final FieldNameValidator payloadFieldNameValidator) {
		// Captured before the call, so a context started later on this thread is not used; a null
		// context skips all recording.
		TraceContext ctx = TraceContextManager.getLocalContext();
		long stime = System.nanoTime();
		try {
			return (T)OriginMethod.call();
		} finally {
			if (ctx != null) {
				long etime = System.nanoTime();
				// Integer division truncates to whole milliseconds, e.g. 2,500,000 ns gives 2; the
				// int cast holds durations up to about 24 days.
				int elapsed = (int)((etime - stime)/1000000);
				
				try {
					String[] sqlParam = sqlAndParamBuild(database, command);
					TxSql.sql(ctx, getMongoAddress(), sqlParam[0], sqlParam[1], elapsed, null);
					ctx.rs_async_sql = null;
				} catch(Throwable t) {
					Logger.println("mongodb-4.4", t.getMessage());
				}
			}
		}
	}
	
    /**
     * Elapsed covers only the time until OriginMethod.call() returns, which need not include the
     * moment wrappedCallback receives its result.
     */
    public <T> void commandAsync(final String database, final BsonDocument command, final FieldNameValidator fieldNameValidator, final ReadPreference readPreference,
    		final Decoder<T> commandResultDecoder, final SessionContext sessionContext, final ServerApi serverApi, final RequestContext requestContext,
    		final boolean responseExpected, final SplittablePayload payload, final FieldNameValidator payloadFieldNameValidator,
    		final SingleResultCallback<T> wrappedCallback) {
    	
		TraceContext ctx = TraceContextManager.getLocalContext();
		long stime = System.nanoTime();
		try {
			OriginMethod.call();
		} finally {
			if (ctx != null) {
				long etime = System.nanoTime();
				int elapsed = (int)((etime - stime)/1000000);
				
				try {
					String[] sqlParam = sqlAndParamBuild(database, command);
					TxSql.sql(ctx, getMongoAddress(), sqlParam[0], sqlParam[1], elapsed, null);
					ctx.rs_async_sql = null;
				} catch(Throwable t) {
					Logger.println("mongodb-4.4", t.getMessage());
				}
			}
		}		
	}	
    
    /**
     * Unlike the other overload, this one records only when wrappedCallback's simple class name
     * starts with one of three prefixes; an anonymous callback class has an empty simple name, so
     * it never matches and is never recorded.
     */
    public <T> void commandAsync(final String database, final BsonDocument command, final FieldNameValidator fieldNameValidator, final ReadPreference readPreference,
            final Decoder<T> commandResultDecoder, final SessionContext sessionContext, final boolean responseExpected, 
            final SplittablePayload payload, final FieldNameValidator payloadFieldNameValidator,
            final SingleResultCallback<T> wrappedCallback) {
    	
		TraceContext ctx = TraceContextManager.getLocalContext();
		long stime = System.nanoTime();
		try {
			OriginMethod.call();
		} finally {
			// only record calls coming from the driver's operation helpers
			if ((wrappedCallback.getClass().getSimpleName().startsWith("AsyncOperationHelper") 
					|| wrappedCallback.getClass().getSimpleName().startsWith("MixedBulkWriteOperation")
					|| wrappedCallback.getClass().getSimpleName().startsWith("CommandOperationHelper")) && ctx != null) {
				long etime = System.nanoTime();
				int elapsed = (int)((etime - stime)/1000000);
				
				try {
					String[] sqlParam = sqlAndParamBuild(database, command);
					TxSql.sql(ctx, getMongoAddress(), sqlParam[0], sqlParam[1], elapsed, null);
					ctx.rs_async_sql = null;
				} catch(Throwable t) {
					Logger.println("mongodb-4.4", t.getMessage());
				}
			}
		}
    }
	
	/**
	 * Joins each non-null server description of the shared cluster description as address[type]
	 * with commas, e.g. two members give
	 * "h1:27017[REPLICA_SET_PRIMARY],h2:27017[REPLICA_SET_SECONDARY]". Without a cluster
	 * description it falls back to weaveDatabaseAddress, then to "mongodb"; a cluster with no
	 * servers yields an empty string.
	 */
	public String getMongoAddress() {
		StringBuilder mongoAddress = new StringBuilder();
		
		if (weaveClusterDescription != null) {
            int size = weaveClusterDescription.getServerDescriptions().size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                	ServerDescription serverDescription = weaveClusterDescription.getServerDescriptions().get(i);
                	if (serverDescription != null) {
                        if ( i > 0) {
                        	mongoAddress.append(",");
                        }
                        mongoAddress.append(serverDescription.getAddress()).append("[").append(serverDescription.getType()).append("]");
                	}
                }
            }			
		} else if (weaveDatabaseAddress != null) {
			mongoAddress = new StringBuilder(weaveDatabaseAddress);
		} else {
			mongoAddress.append("mongodb");
		}
		return mongoAddress.toString();
	}
		
    /**
     * Renders a BSON value for the command text: scalars as plain values, documents as JSON,
     * arrays through the list's toString, binary as its byte list and regular expressions as the
     * pattern alone, without options. Types not listed, such as null or decimal, yield
     * "Unsupported type: " plus the type name instead of failing.
     */
    public String toString(BsonValue bv) {
    	BsonType type = bv.getBsonType();
        switch (type) {
            case DOUBLE:				
                return Double.toString(bv.asDouble().getValue());
            case STRING:
                return bv.asString().getValue(); 
            case DOCUMENT:
                return bv.asDocument().toJson();
            case ARRAY:
                return bv.asArray().getValues().toString();
            case BINARY:
                return Arrays.toString( bv.asBinary().getData());
            case OBJECT_ID:
                return bv.asObjectId().toString();
            case BOOLEAN:
                return Boolean.toString(bv.asBoolean().getValue());
            case DATE_TIME:
                return Long.toString(bv.asDateTime().getValue());
            case REGULAR_EXPRESSION:
                return bv.asRegularExpression().getPattern();
            case JAVASCRIPT:
                return bv.asJavaScript().getCode();
            case SYMBOL:
                return bv.asSymbol().getSymbol();
            case INT32:
                return Integer.toString(bv.asInt32().getValue());
            case INT64:
                return Long.toString(bv.asInt64().getValue());
            default:
                return "Unsupported type: " + type;
        }
	}
    
    /**
     * Returns a pair of command text and parameter text. In the deprecated mode the whole command
     * goes to slot 0 as JSON and slot 1 stays null; otherwise slot 0 is the database name, a space
     * and a braced key list, and slot 1 holds the filter value or is empty.
     */
    public String[] sqlAndParamBuild(String database, BsonDocument command) {
    	String[] s = new String[2];
    	
    	if (WeaveConf._deprecated_trace_mongodb_sql_enabled) {
    		s[0] = command.toJson();
    		return s;
    	}
    	
	    Set<String> keySet = command.keySet();
	    Object[] keyArray	= keySet.toArray();
	    
	    StringBuilder commandBuilder = new StringBuilder();
	    StringBuilder paramBuilder = new StringBuilder();
	    
	    commandBuilder.append(database).append(" ");
	    commandBuilder.append("{");
	
	    // With parameters on, every key is listed with its value except filter, whose value is
	    // replaced by ? and moved to slot 1. For database "shop" and {find: "items", filter: {a:
	    // 1}} this gives shop {"find":items, "filter":?} and {"a": 1}.
	    if (WeaveConf.trace_mongodb_param_enabled) {
	    	for (int i = 0; i < keyArray.length; i++) {
	    		if (i > 0) commandBuilder.append(", ");
	    		BsonValue param	= command.get(keyArray[i]);
	    		String p = toString(param);
	    		if ("filter".equals(keyArray[i])) {
	    			paramBuilder.append(p);
	    			commandBuilder.append("\"").append(keyArray[i]).append("\"").append(":?");
	    		} else {
	    			commandBuilder.append("\"").append(keyArray[i]).append("\"").append(":").append(p);
	    		}
	    	}	
	    } else {
	    	// With parameters off, only the first key, normally the command name, and its value
	    	// are kept, e.g. shop {"find":items}. An empty command has no first key and throws
	    	// here; the callers' catch logs it.
	    	BsonValue param	= command.get(keyArray[0]);
	    	String p = toString(param);
	    	commandBuilder.append("\"").append(keyArray[0]).append("\"").append(":").append(p);
	    }
	    commandBuilder.append("}");
	    
	    s[0] = commandBuilder.toString();
	    s[1] = paramBuilder.toString();
	    
	    return s;
    }
}
