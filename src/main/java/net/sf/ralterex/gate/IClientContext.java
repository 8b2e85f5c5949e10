package net.sf.ralterex.gate;

import java.io.Serializable;
import java.util.Locale;
import java.util.Set;

import net.sf.ralterex.gate.shared.GateException;

/**
 * The environment of a caller of Gate: its user and roles, its data stages,
 * its protocol and addresses, and the headers of its request and response.
 */
public interface IClientContext extends Serializable {

	/**
	 * @return the authenticated user name, null if none
	 */
	String getClientUser();

	/**
	 * @param role role name
	 * @return true if the client user has the role
	 */
	boolean isUserInRole(String role);

	/**
	 * @param type scope of the data stage
	 * @return the data stage of the given scope
	 */
	IDataStage getDataStage(IDataStage.Scope type);

	/**
	 * @return protocol name
	 */
	String getProtocolName();

	/**
	 * @return network address of the client
	 */
	String getClientNetworkAddr();

	/**
	 * @return port of the client
	 */
	int getClientCommunicationPort();

	/**
	 * @return host name of the client
	 */
	String getClientHostName();

	/**
	 * @return true if the client calls in the same process
	 */
	boolean isLocal();

	/**
	 * @return true if the protocol is secure
	 */
	boolean isProtocolSecure();

	/**
	 * @return server name
	 */
	String getServerName();

	/**
	 * @return server port
	 */
	int getServerPort();

	/**
	 * @return network address of the server
	 */
	String getServerNetworkAddr();

	/**
	 * @param key header key
	 * @return response header value
	 */
	Object getFromResponseHeader(String key);

	/**
	 * @return response header keys
	 */
	Set<String> responseHeaderKeySet();

	/**
	 * @param key header key
	 * @param value header value
	 * @return previous value
	 */
	Object addToResponseHeader(String key, Object value);

	/**
	 * @param key header key
	 * @return removed value
	 */
	Object removeFromResponseHeader(String key);

	/**
	 * @param key header key
	 * @return true if the response header holds the key
	 */
	boolean containsResponseHeaderKey(String key);

	/**
	 * @param key header key
	 * @return request header value
	 */
	Object getFromRequestHeader(String key);

	/**
	 * @return request header keys
	 */
	Set<String> requestHeaderKeySet();

	/**
	 * @param key header key
	 * @param value header value
	 * @return previous value
	 */
	Object addToRequestHeader(String key, Object value);

	/**
	 * Logs the client in
	 * 
	 * @param username user name
	 * @param password password
	 * @throws GateException when the login fails
	 */
	void login(String username, String password) throws GateException;

	/**
	 * Logs the client out
	 * 
	 * @throws GateException when the logout fails
	 */
	void logout() throws GateException;

	/**
	 * @return locale of the client
	 */
	Locale getLocale();

	/**
	 * Clears the request header entries
	 */
	void clearRequestHeaders();

	/**
	 * Clears the response header entries
	 */
	void clearResponseHeaders();

	/**
	 * @return application path
	 */
	String getApplicationPath();

	/**
	 * @return request path
	 */
	String getRequestPath();
}
