/*
 * Carries either a returned value with its type or a thrown exception. hasError and hasResult tell
 * the two apart only by whether the exception is null. Headers travel alongside in a concurrent
 * map.
 */
package net.sf.ralterex.gate;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents any returned object to the caller of a business service
 */
public class ServiceResponse implements Serializable {
	private static final long serialVersionUID = -1738607621680964905L;

	private Object returnedValue = null;
	private Class<?> returnedType = null;
	private Throwable returnedException = null;
	private boolean expectedException = false;

	private Map<String, Object> headers = new ConcurrentHashMap<>();

	public ServiceResponse(Object returnValue) {
		super();
		this.returnedValue = returnValue;
		// The type comes from the runtime class: new ServiceResponse("ok") records String.class,
		// and a null value gives a null type.
		this.returnedType = returnValue == null ? null : returnedValue
				.getClass();
	}

	public ServiceResponse(Object returnValue, Class<?> returnType) {
		super();
		this.returnedValue = returnValue;
		this.returnedType = returnType;
	}

	public ServiceResponse(Throwable exception, boolean isExpected) {
		super();
		// ServiceProxy reads this flag through isExceptionTypeExpected and rethrows an expected
		// exception unchanged.
		this.returnedException = exception;
		this.expectedException = isExpected;
	}

	public ServiceResponse(Throwable exception) {
		super();
		// expectedException stays false. A bare null literal argument resolves to this overload
		// and gives a response with neither an error nor a value.
		this.returnedException = exception;
	}

	public Object getReturnedValue() {
		return returnedValue;
	}

	public Class<?> getReturnedType() {
		return returnedType;
	}

	public Throwable getReturnedException() {
		return returnedException;
	}

	public boolean isExceptionTypeExpected() {
		return expectedException;
	}

	public boolean hasError() {
		return returnedException != null;
	}

	public boolean hasResult() {
		return returnedException == null;
	}

	public boolean containsHeaderKey(String key) {
		return headers.containsKey(key);
	}

	public Object getFromHeader(String key) {
		return headers.get(key);
	}

	public Object addToHeader(String key, Object value) {

		// Nulls are not filtered as they are in ServiceRequest, so a null key or value makes the
		// ConcurrentHashMap throw NullPointerException.
		return headers.put(key, value);
	}

	public Object removeFromHeader(String key) {
		return headers.remove(key);
	}

	public Set<String> headerKeySet() {
		return headers.keySet();
	}

	@Override
	public String toString() {
		return "ServiceResponse [returnedValue=" + returnedValue
				+ ", returnedType=" + returnedType + ", returnedException="
				+ returnedException + ", expectedException=" + expectedException
				+ ", headers=" + headers + "]";
	}

}
