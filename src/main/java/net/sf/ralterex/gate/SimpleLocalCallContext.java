/*
 * Supplies a client context for in-process calls that have no network peer or user. Identity and
 * address getters return null or -1, role checks always pass, and the protocol is reported as
 * local and secure. Request and session data stages belong to each instance, while platform and
 * application scopes resolve to one static stage shared by all instances. Request headers are
 * copied once at construction; response headers live in a separate concurrent map that callers
 * fill and query.
 */
package net.sf.ralterex.gate;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple implements of {@link IClientContext }
 * 
 */
public class SimpleLocalCallContext implements IClientContext {

	private static final long serialVersionUID = -6535551984169445329L;

	public static final String PROTOCOL_NAME = "local";
	
    /**
     * Static, so anything stored at platform or application scope through one context is visible
     * through every other context in the same class loader.
     */
    private static IDataStage platformScope = new SimpleConcurrentDataStage(
            IDataStage.Scope.PLATFORM);

    private IDataStage requestScope = new SimpleConcurrentDataStage(
            IDataStage.Scope.REQUEST);
    
    private IDataStage sessionScope = new SimpleConcurrentDataStage(
            IDataStage.Scope.SESSION);

    /**
     * Holds response headers; ConcurrentHashMap rejects null keys and values, so adding either
     * throws NullPointerException.
     */
    private Map<String, Object> header = new ConcurrentHashMap<String, Object>();

    private Map<String, Object> requestHeader = new ConcurrentHashMap<String, Object>();

    /**
     * No args
     */
	public SimpleLocalCallContext() {
        super();
	}

    /**
     * Constructor that sets RequestHeader using parameter 'header'
     * @param header map of keys/values
     */
	public SimpleLocalCallContext(Map<String, Object> header) {
        super();
        if (header != null) {
            // Copies the entries, so later changes to the caller's map do not show up here; a null
            // value in that map makes putAll throw NullPointerException.
            requestHeader.putAll(header);
        }
	}

    @Override
    public String getClientUser() {
        return null;
    }

    @Override
    public boolean isUserInRole(String roleName) {
        // Grants every role, whatever the name.
        return true;
    }

    @Override
    public IDataStage getDataStage(IDataStage.Scope type) {
        // Turns a null scope into an IllegalArgumentException before any equals call is made on
        // it.
        if (type == null) {
            throw new IllegalArgumentException("Null scope type is requested!");
        }
        if (type.equals(IDataStage.Scope.PLATFORM)) {
            return platformScope;
        } else if (type.equals(IDataStage.Scope.APPLICATION)) {
            // Application scope shares the platform stage, so data stored under either scope is
            // the same data.
            return platformScope;
        } else if (type.equals(IDataStage.Scope.REQUEST)) {
            return requestScope;
        } else if (type.equals(IDataStage.Scope.SESSION)) {
            return sessionScope;
        } else {
            // Reached only for a scope value not matched above.
            return null;
        }
    }

    @Override
    public String getProtocolName() {
        return PROTOCOL_NAME;
    }

    @Override
    public String getClientNetworkAddr() {
        return null;
    }

    @Override
    public int getClientCommunicationPort() {
        return -1;
    }

    @Override
    public String getClientHostName() {
        return null;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isProtocolSecure() {
        return true;
    }

    @Override
    public String toString() {
        return "SimpleClientContext [getClientUser()=" + getClientUser()
                + ", getProtocolName()=" + getProtocolName() + ", isLocal()="
                + isLocal() + "]";
    }

    @Override
    public String getServerName() {
        return "localhost";
    }

    @Override
    public int getServerPort() {
        return -1;
    }

    @Override
    public String getServerNetworkAddr() {
        return null;
    }

    @Override
    public Object addToResponseHeader(String key, Object value) {
        return header.put(key, value);
    }

    @Override
    public Object removeFromResponseHeader(String key) {
        return header.remove(key);
    }

    @Override
    public Set<String> responseHeaderKeySet() {
        // Returns the map's live key view, so removing a key through it also removes that header.
        return header.keySet();
    }

    @Override
    public Object getFromResponseHeader(String key) {
        return header.get(key);
    }

    @Override
    public boolean containsResponseHeaderKey(String key) {
        return header.containsKey(key);
    }

    @Override
    public Object getFromRequestHeader(String key) {
        return requestHeader.get(key);
    }

    @Override
    public Set<String> requestHeaderKeySet() {
        return requestHeader.keySet();
    }
}
