/*
 * Serves as a client context for in-process callers and gives fixed answers: no user, every role
 * granted, a local and secure protocol, "localhost" as server name, and null or -1 for addresses,
 * ports and paths. Four data stages back getDataStage. The platform and application stages are
 * static and shared by every instance, while each instance has its own request and session stages.
 * Request and response headers live in separate concurrent maps that the header methods read and
 * change directly.
 */
package net.sf.ralterex.gate;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ralterex.exception.ExceptionBuilder;
import net.sf.ralterex.gate.shared.GateException;

/**
 * Creates a simple client context based on Java Standard Interfaces.
 */
public class SimpleLocalClientContext implements IClientContext {
	private static final long serialVersionUID = -6535551984169445329L;

	public static final String PROTOCOL_NAME = "local";
	/**
	 * Static, so every instance in this class loader shares this stage, and it is not part of any
	 * instance's serialized state.
	 */
	private static IDataStage platformScope = new SimpleConcurrentDataStage(
			IDataStage.Scope.PLATFORM);
	private static IDataStage applicationScope = new SimpleConcurrentDataStage(
			IDataStage.Scope.APPLICATION);
	/**
	 * An instance field, so each context object gets its own request area, and likewise its own
	 * session area below.
	 */
	private IDataStage requestScope = new SimpleConcurrentDataStage(
			IDataStage.Scope.REQUEST);
	private IDataStage sessionScope = new SimpleConcurrentDataStage(
			IDataStage.Scope.SESSION);

	private Map<String, Object> responseHeader = new ConcurrentHashMap<>();
	private Map<String, Object> requestHeader = new ConcurrentHashMap<>();

	public SimpleLocalClientContext() {
	}

	/**
	 * Copies the entries, so later changes to the caller's map do not show here. A null map leaves
	 * the headers empty, and a null key or value in the map makes putAll throw.
	 */
	public SimpleLocalClientContext(Map<String, Object> requestHeader) {
		if (requestHeader != null) {
			this.requestHeader.putAll(requestHeader);
		}
	}

	@Override
	public String getClientUser() {
		return null;
	}

	@Override
	public boolean isUserInRole(String role) {
		// Grants every role, including a null one.
		return true;
	}

	@Override
	public IDataStage getDataStage(IDataStage.Scope type) {

		if (type == null) {
			throw new IllegalArgumentException("Null scope type is requested!");
		}

		// Platform is shared between the apps on the Container
		if (type.equals(IDataStage.Scope.PLATFORM))
			return platformScope;

		// Application scope is shared between clients of the same applicaiton
		// deployment
		if (type.equals(IDataStage.Scope.APPLICATION))
			return applicationScope;

		// Request scope is private to clients deployed in the same application,
		// but on their request level (different threads, accessing different
		// data areas)
		if (type.equals(IDataStage.Scope.REQUEST))
			return requestScope;

		// Session scope is like requests, except it is for objects stored in a
		// session. Shared across requests
		if (type.equals(IDataStage.Scope.SESSION))
			return sessionScope;

		// Reached only for a scope that none of the checks above handles.
		return null;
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
		// -1 means no port is known, and getServerPort uses the same value.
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
	public String getApplicationPath() {
		return null;
	}

	@Override
	public String getRequestPath() {
		return null;
	}

	@Override
	public Object addToResponseHeader(String key, Object value) {
		// A null key or value makes the ConcurrentHashMap throw NullPointerException. Otherwise
		// the call returns the previous value for the key, or null.
		return responseHeader.put(key, value);
	}

	@Override
	public Object removeFromResponseHeader(String key) {
		return responseHeader.remove(key);
	}

	@Override
	public Set<String> responseHeaderKeySet() {
		return responseHeader.keySet();
	}

	@Override
	public Object getFromResponseHeader(String key) {
		return responseHeader.get(key);
	}

	@Override
	public boolean containsResponseHeaderKey(String key) {
		return responseHeader.containsKey(key);
	}

	@Override
	public Object getFromRequestHeader(String key) {
		return requestHeader.get(key);
	}

	@Override
	public Set<String> requestHeaderKeySet() {
		return requestHeader.keySet();
	}

	@Override
	public Object addToRequestHeader(String key, Object value) {
		return requestHeader.put(key, value);
	}

	@Override
	public void login(String username, String password) throws GateException {
		// Always throws a GateException carrying CODE_UNIMPLEMENTED, so no login can go through
		// this context. logout below does the same.
		throw ((GateException) ExceptionBuilder.with(GateException.class)
				.message("Not Implemented!").build()).code(GateException.CODE_UNIMPLEMENTED);
	}

	@Override
	public void logout() throws GateException {
		throw ((GateException) ExceptionBuilder.with(GateException.class)
				.message("Not Implemented!").build()).code(GateException.CODE_UNIMPLEMENTED);
	}

	@Override
	public Locale getLocale() {
		// Uses the JVM's default locale, not any setting from the client.
		return Locale.getDefault();
	}

	@Override
	public void clearRequestHeaders() {
		// Empties only this instance's map. The request headers of other instances stay as they
		// are.
		requestHeader.clear();
	}

	@Override
	public void clearResponseHeaders() {
		responseHeader.clear();
	}
}
