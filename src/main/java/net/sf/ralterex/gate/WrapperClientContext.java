/*
 * Forwards every client-context call unchanged to the context given at construction, returning its
 * results and letting its exceptions through. Nothing is cached or copied, so the data stages and
 * headers seen through the wrapper are the wrapped context's own objects. Neither the class nor
 * its methods are final, so a subclass can override single methods to add behaviour and call super
 * to keep the forwarding.
 */
package net.sf.ralterex.gate;

import java.util.Locale;
import java.util.Set;

import net.sf.ralterex.gate.shared.GateException;

/**
 * Wraps transparently a client context and allows someone to apply some extra
 * behaviour in front of a calling client context. This is mostly useful for
 * users of the public API of Gate in circumstances such as internal testing,
 * where the caller can execute actions in its owns environment, and then
 * forward the same client context object to Gate.
 */
public class WrapperClientContext implements IClientContext {
	private static final long serialVersionUID = -1760984029441870350L;

	private IClientContext clientContext;

	public WrapperClientContext(IClientContext clientContext) {
		// Rejecting null here means that none of the forwarding methods needs its own null check.
		if (clientContext == null) {
			throw new IllegalArgumentException(
					"Null client context is passed!");
		}

		this.clientContext = clientContext;
	}

	@Override
	public String getClientUser() {
		return clientContext.getClientUser();
	}

	@Override
	public boolean isUserInRole(String role) {
		// The wrapped context alone decides role checks; when it is a SimpleLocalClientContext,
		// for example, every role is granted.
		return clientContext.isUserInRole(role);
	}

	@Override
	public IDataStage getDataStage(IDataStage.Scope type) {
		// Returns the wrapped context's own stage object, so attributes set through either one are
		// visible through both.
		return clientContext.getDataStage(type);
	}

	@Override
	public String getProtocolName() {
		return clientContext.getProtocolName();
	}

	@Override
	public String getClientNetworkAddr() {
		return clientContext.getClientNetworkAddr();
	}

	@Override
	public int getClientCommunicationPort() {
		return clientContext.getClientCommunicationPort();
	}

	@Override
	public String getClientHostName() {
		return clientContext.getClientHostName();
	}

	@Override
	public boolean isLocal() {
		return clientContext.isLocal();
	}

	@Override
	public boolean isProtocolSecure() {
		return clientContext.isProtocolSecure();
	}

	@Override
	public String getServerName() {
		return clientContext.getServerName();
	}

	@Override
	public int getServerPort() {
		return clientContext.getServerPort();
	}

	@Override
	public String getServerNetworkAddr() {
		return clientContext.getServerNetworkAddr();
	}

	@Override
	public Object getFromResponseHeader(String key) {
		return clientContext.getFromResponseHeader(key);
	}

	@Override
	public Set<String> responseHeaderKeySet() {
		return clientContext.responseHeaderKeySet();
	}

	@Override
	public Object addToResponseHeader(String key, Object value) {
		// The change lands in the wrapped context's response headers, and the return value follows
		// that context's put behaviour, such as returning the previous value.
		return clientContext.addToResponseHeader(key, value);
	}

	@Override
	public Object removeFromResponseHeader(String key) {
		return clientContext.removeFromResponseHeader(key);
	}

	@Override
	public boolean containsResponseHeaderKey(String key) {
		return clientContext.containsResponseHeaderKey(key);
	}

	@Override
	public Object getFromRequestHeader(String key) {
		return clientContext.getFromRequestHeader(key);
	}

	@Override
	public Set<String> requestHeaderKeySet() {
		return clientContext.requestHeaderKeySet();
	}

	@Override
	public Object addToRequestHeader(String key, Object value) {
		return clientContext.addToRequestHeader(key, value);
	}

	@Override
	public void login(String username, String password)
			throws GateException {
		// A GateException thrown by the wrapped context reaches the caller without being wrapped.
		// logout below behaves the same way.
		clientContext.login(username, password);
	}

	@Override
	public void logout() throws GateException {
		clientContext.logout();
	}

	@Override
	public Locale getLocale() {
		return clientContext.getLocale();
	}

	@Override
	public void clearRequestHeaders() {
		// Clears the wrapped context's headers, so anyone else holding that context also sees them
		// empty.
		clientContext.clearRequestHeaders();
	}

	@Override
	public void clearResponseHeaders() {
		clientContext.clearResponseHeaders();
	}

	@Override
	public String getApplicationPath() {
		return clientContext.getApplicationPath();
	}

	@Override
	public String getRequestPath() {
		return clientContext.getRequestPath();
	}

}
