/*
 * Presents one HTTP request as an IClientContext. The constructor creates or reuses the request's
 * session and wraps the servlet context, session and request in the three web data stages, while
 * the platform stage is a single static SimpleConcurrentDataStage shared by every instance. Client
 * and server details, roles, locale, login and logout are passed straight to the
 * HttpServletRequest. Header entries added through this object live in two concurrent maps owned
 * by the instance: request header lookups fall back to the real HTTP headers, and response header
 * entries are only collected in this class, not written to a servlet response here.
 */
package net.sf.ralterex.gate.web;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.ralterex.exception.ExceptionBuilder;
import net.sf.ralterex.gate.IClientContext;
import net.sf.ralterex.gate.IDataStage;
import net.sf.ralterex.gate.SimpleConcurrentDataStage;
import net.sf.ralterex.gate.shared.GateException;

/**
 * Client context implementation for servlet spec.
 * 
 *
 */
public class WebClientContext implements IClientContext {

	private static final long serialVersionUID = 7913390796772043119L;

	public static final String PROTOCOL_NAME = "http";
	
	/**
	 * Built once in the static initializer below, so every WebClientContext in the class loader,
	 * across all requests and threads, returns the same platform stage.
	 */
	private static IDataStage platformScope = null;
	private IDataStage applicationScope = null;
	private IDataStage requestScope = null; 
	private IDataStage sessionScope = null;
	
	static {
		//Initialize the platform scope
		platformScope = new SimpleConcurrentDataStage(IDataStage.Scope.PLATFORM);		
	}

	private HttpServletRequest httpRequest;
	
	/**
	 * ConcurrentHashMap rejects null keys and values, which is why the add methods drop nulls
	 * before calling put; remove, get and containsKey with a null key throw NullPointerException
	 * from the map.
	 */
	private Map<String, Object> responseHeader = new ConcurrentHashMap<String, Object>();
	private Map<String, Object> requestHeader = new ConcurrentHashMap<String, Object>();
	
	/**
	 * @param httpRequest
	 */
	public WebClientContext(HttpServletRequest httpRequest) {
		super();
		if(httpRequest == null) {
			ExceptionBuilder.with(IllegalArgumentException.class).
				message("HttpRequest is null!").throwIt();
		}

		this.httpRequest = httpRequest;
		
		// getSession(true) creates a session when the request has none, so building a context
		// always leaves the client with a session; the session is needed first because the
		// application stage is reached through it.
		HttpSession session = httpRequest.getSession(true);
		applicationScope = new WebAppDataStage(session.getServletContext());
		sessionScope = new WebSessionDataStage(session);
		requestScope = new WebRequestDataStage(httpRequest);
	}
	
	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getClientUser()
	 */
	public String getClientUser() {
		return httpRequest.getRemoteUser();
	}

	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#isUserInRole(java.lang.String)
	 */
	public boolean isUserInRole(String role) {
		return httpRequest.isUserInRole(role);
	}

	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getDataStage(net.sf.ralterex.gate.IDataStage.Scope)
	 */
	public IDataStage getDataStage(IDataStage.Scope type) {
		
		if(type == null) {
			ExceptionBuilder.with(IllegalArgumentException.class).
				message("Null scope type is requested!").throwIt();
		}
		
		if(type.equals(IDataStage.Scope.PLATFORM)) {
			return platformScope;
		} 
		
		if(type.equals(IDataStage.Scope.APPLICATION)) {
			return applicationScope;
		}
		
		if(type.equals(IDataStage.Scope.REQUEST)) {
			return requestScope;
		}
		
		if(type.equals(IDataStage.Scope.SESSION)) {
			return sessionScope;
		}
		
		// Any scope not matched above yields null rather than an exception.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getProtocolName()
	 */
	public String getProtocolName() {
		return PROTOCOL_NAME;
	}

	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getClientNetworkAddr()
	 */
	public String getClientNetworkAddr() {
		return httpRequest.getRemoteAddr();
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getClientCommunicationPort()
	 */
	public int getClientCommunicationPort() {
		return httpRequest.getRemotePort();
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getClientHostName()
	 */
	public String getClientHostName() {
		return httpRequest.getRemoteHost();
	}
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#isLocal()
	 */
	public boolean isLocal() {
		// Always false, since calls through this class arrive over HTTP.
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#isProtocolSecure()
	 */
	public boolean isProtocolSecure() {
		return httpRequest.isSecure();
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getServerName()
	 */
	public String getServerName() {
		return httpRequest.getServerName();
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getServerPort()
	 */
	public int getServerPort() {
		return httpRequest.getServerPort();
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getServerNetworkAddr()
	 */
	public String getServerNetworkAddr() {
		return httpRequest.getLocalAddr();
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getApplicationPath()
	 */
	public String getApplicationPath() {
		return httpRequest.getContextPath();
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getRequestPath()
	 */
	public String getRequestPath() {
		return httpRequest.getRequestURI();
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#addToResponseHeader(java.lang.String, java.lang.Object)
	 */
	public Object addToResponseHeader(String key, Object value) {
		
		// A null key or value is ignored and null is returned, which looks the same to the caller
		// as adding a key that was not present; otherwise put returns the value it replaced.
		if(key == null || value == null)
			return null;
		
		return responseHeader.put(key, value);
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#removeFromResponseHeader(java.lang.String)
	 */
	public Object removeFromResponseHeader(String key) {
		return responseHeader.remove(key);
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#responseHeaderKeySet()
	 */
	public Set<String> responseHeaderKeySet() {
		// Returns the map's live key view, so later additions and removals show through it.
		return responseHeader.keySet();
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getFromResponseHeader(java.lang.String)
	 */
	public Object getFromResponseHeader(String key) {
		return responseHeader.get(key);
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#containsResponseHeaderKey(java.lang.String)
	 */
	public boolean containsResponseHeaderKey(String key) {
		return responseHeader.containsKey(key);
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#addToRequestHeader(java.lang.String, java.lang.Object)
	 */
	public Object addToRequestHeader(String key, Object value) {

		if(key == null || value == null)
			return null;
		
		return requestHeader.put(key, value);
	}

	/**
	 * Removes the given key from the request header entries added to this context
	 */
	public Object removeFromRequestHeader(String key) {
		return requestHeader.remove(key);
	}
	
	/**
	 * Returns whether the given key is in the request header entries added to this context
	 */
	public boolean containsRequestHeaderKey(String key) {
		return requestHeader.containsKey(key);
	}
	
	/**
	 * @see net.sf.ralterex.gate.IClientContext#getFromRequestHeader(java.lang.String)
	 */
	public Object getFromRequestHeader(String key) {
		Object rVal = requestHeader.get(key);
		// A value added through addToRequestHeader overrides the client's header of the same name:
		// after addToRequestHeader("Accept", x), this returns x. The map lookup is case-sensitive,
		// while getHeader matches names without regard to case.
		return (rVal!=null)?rVal:httpRequest.getHeader(key);
	}
	
	/**
	 * @see net.sf.ralterex.gate.IClientContext#requestHeaderKeySet()
	 */
	public Set<String> requestHeaderKeySet() {
		// Builds a new set holding the union of locally added keys and real header names; the
		// HashSet drops exact duplicates, but names differing only in case appear twice.
		Set<String> keySet = new HashSet<String>();
		keySet.addAll(requestHeader.keySet());
		
		Enumeration<String> names = httpRequest.getHeaderNames();
		while(names.hasMoreElements()) {
			keySet.add(names.nextElement());
		}
		
		return keySet;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Only locally added request header entries are printed, not the client's real headers.
		StringBuilder b = new StringBuilder("WebClientContext:");
		b.append(" user:").append(getClientUser()).
			append(", client address:").append(getClientNetworkAddr()).
			append(", header:").append(requestHeader.toString());
		
		return b.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#login(java.lang.String, java.lang.String)
	 */
	public void login(String username, String password) 
		throws GateException {
		try {
			httpRequest.login(username, password);
		} catch(Exception e) {
			// Any failure from the container's login is rewrapped with its message and code 204,
			// which code() maps to category 204/100 = 2, the security category.
			throw ((GateException)ExceptionBuilder.with(GateException.class, e).
					message(e.getMessage()).build()).
						code(GateException.CODE_SECURITY_LOGIN_FAILED);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#logout()
	 */
	public void logout() throws GateException {
		try {
			httpRequest.logout();
		} catch(Exception e) {
			// Logout failures get code 205, which code() also maps to category 2.
			throw ((GateException)ExceptionBuilder.with(GateException.class, e).
					message(e.getMessage()).build()).
						code(GateException.CODE_SECURITY_LOGOUT_FAILED);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#getLocale()
	 */
	public Locale getLocale() {
		return httpRequest.getLocale();
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#clearRequestHeaders()
	 */
	public void clearRequestHeaders() {
		// Clears only locally added entries; the real HTTP headers stay visible through
		// getFromRequestHeader and requestHeaderKeySet.
		requestHeader.clear();
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.ralterex.gate.IClientContext#clearResponseHeaders()
	 */
	public void clearResponseHeaders() {
		responseHeader.clear();
	}

}
