/*
 * Carries a request: the service and operation names, which are required, an optional parameter
 * array and client context, and a thread-safe header map that code can fill and read while the
 * request is handled. The shorter constructors chain down to the five-argument one, passing an
 * empty parameter array and a null context and version.
 */
package net.sf.ralterex.gate;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The object that represents a service request and all its detail, including
 * the static target as defined during development time, to the calling client
 * context.
 */
public class ServiceRequest implements Serializable {
	private static final long serialVersionUID = -8155977101098164364L;

	private String serviceName;
	private String operationName;
	private Object[] parameters;
	private Map<String, Object> headers = new ConcurrentHashMap<>();
	private IClientContext clientContext;

	public ServiceRequest(String serviceName, String operationName) {
		this(serviceName, operationName, new Object[] {});
	}

	public ServiceRequest(String serviceName, String operationName,
			Object[] parameters) {
		this(serviceName, operationName, parameters, null);
	}

	public ServiceRequest(String serviceName, String operationName,
			Object[] parameters, IClientContext clientContext) {
		this(serviceName, null, operationName, parameters, clientContext);
	}

	public ServiceRequest(String serviceName, String version,
			String operationName, Object[] parameters, IClientContext clientContext) {
		// The length is checked after trimming, so " " is rejected as well as null and "".
		if (serviceName == null || serviceName.trim().length() == 0) {
			throw new IllegalArgumentException("Null or empty Service Name!");
		}

		if (operationName == null || operationName.trim().length() == 0) {
			throw new IllegalArgumentException("Null or empty Operation Name!");
		}

		this.serviceName = serviceName;
		this.operationName = operationName;
		// The array is kept as given, so later changes to the caller's array show through
		// getParameters.
		this.parameters = parameters;
		this.clientContext = clientContext;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getOperationName() {
		return operationName;
	}

	public Object[] getParameters() {
		return parameters;
	}

	public IClientContext getClientContext() {
		return clientContext;
	}

	public boolean containsHeaderKey(String key) {
		return headers.containsKey(key);
	}

	public Object getFromHeader(String key) {
		return headers.get(key);
	}

	public Object addToHeader(String key, Object value) {
		// ConcurrentHashMap refuses null keys and values, so such pairs are dropped here and null
		// is returned instead of an exception. Otherwise the call returns the key's previous
		// value, or null if it had none.
		if (key == null || value == null)
			return null;

		return headers.put(key, value);
	}

	public Object removeFromHeader(String key) {
		return headers.remove(key);
	}

	public Set<String> headerKeySet() {
		// A live view of the header keys, so removing a key through it also removes that header.
		return headers.keySet();
	}

	@Override
	public String toString() {
		return "Service Request [serviceName:" + serviceName
				+ ", operationName:" + operationName + ", parameters:"
				+ parameters + ", headers:" + headers + ", clientContext:"
				+ clientContext;
	}
}
