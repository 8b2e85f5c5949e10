package net.sf.ralterex.gate;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * This class represents how one would target a set of business services in the
 * system, and optionally/further wants to target specific operations within
 * these businessn services.
 */
public class ServiceTargetDefinition implements Comparable<Object>, Cloneable,
		Serializable {
	private static final long serialVersionUID = 1929770869037188130L;

	private String serviceNamePattern;
	/**
	 * A sorted set: operation patterns are tried in natural string order.
	 */
	private Set<String> operationTargets = new ConcurrentSkipListSet<>();

	/**
	 * 
	 * @param serviceNamePattern
	 *            the Java regular expression that service names are matched
	 *            against.
	 */
	public ServiceTargetDefinition(String serviceNamePattern) {
		if (serviceNamePattern == null) {
			throw new IllegalArgumentException("ServiceName Pattern is Null");
		}

		// The null check above runs first; blank patterns are rejected inside the setter.
		setServiceNamePattern(serviceNamePattern);
	}

	public boolean serviceMatches(String name) {
		if (name == null || name.trim().length() == 0)
			return false;

		// String.matches needs the whole name to match. For example, "Order" does not match
		// "OrderService", but "Order.*" does.
		return name.matches(serviceNamePattern);
	}

	public boolean matches(String serviceName, String operationName) {
		return serviceMatches(serviceName) && operationMatches(operationName);
	}

	public String getServiceNamePattern() {
		return serviceNamePattern;
	}

	private void setServiceNamePattern(String serviceNamePattern) {
		if (serviceNamePattern == null || serviceNamePattern.trim().length() == 0) {
			throw new IllegalArgumentException("Null or empty operation name pattern!");
		}

		this.serviceNamePattern = serviceNamePattern;
	}

	/**
	 * If opTarget is null this will return successful
	 */
	public boolean addOperationTarget(String opTarget) {
		if (opTarget == null)
			return true;

		return operationTargets.add(opTarget);
	}

	/**
	 * If opTarget is null this will return successful
	 */
	public boolean removeOperationTarget(String opTarget) {
		if (opTarget == null)
			return true;

		return operationTargets.remove(opTarget);
	}

	/**
	 * Returns the live set, so changes made through it alter matching.
	 */
	public Set<String> getOperationTargets() {
		return operationTargets;
	}

	/**
	 * An empty set matches every operation. Otherwise operationName must be non-null and fully
	 * match one of the patterns.
	 */
	public boolean operationMatches(String operationName) {
		// No operation specified. Matches all operations from a service
		if (operationTargets == null || operationTargets.size() == 0)
			return true;

		for (String opTarget : operationTargets) {
			if (operationName.matches(opTarget))
				return true;
		}

		return false;
	}

	@Override
	public int compareTo(Object obj) {
		if (obj == null)
			return 1;
		if (!(obj instanceof ServiceTargetDefinition))
			return 1;

		ServiceTargetDefinition o = (ServiceTargetDefinition) obj;

		if (serviceNamePattern.compareTo(o.serviceNamePattern) != 0)
			return serviceNamePattern.compareTo(o.serviceNamePattern);

		return 0;
	}

	@Override
	public String toString() {
		return "Target ->" + serviceNamePattern + ", ops:" + operationTargets;
	}
}
