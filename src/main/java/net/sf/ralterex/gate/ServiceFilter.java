/*
 * Holds a named, changeable set of service targets and a list of execution advices, and answers
 * whether a service/operation pair falls under any of its targets. The builder-style methods
 * return this so that calls can be chained. Targets live in a sorted concurrent set and advices in
 * a copy-on-write list, so readers can iterate while other threads add entries.
 */
package net.sf.ralterex.gate;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A simple implementation of IServiceFilter interface. Any class can implement
 * its own version of IServiceFilter interface if they need to interact with the
 * Gate in a special way.
 */
public class ServiceFilter implements Serializable, IServiceFilter {
	private static final long serialVersionUID = 1929770869037188130L;

	private String name;
	private String description;

	/**
	 * Ordered by ServiceTargetDefinition.compareTo, which compares only the service name pattern,
	 * so a second target with the same pattern but different operations is not added.
	 */
	private Set<ServiceTargetDefinition> serviceTargets = new ConcurrentSkipListSet<ServiceTargetDefinition>();
	private List<IExecutionAdvice> advices = new CopyOnWriteArrayList<IExecutionAdvice>();

	public ServiceFilter() {
		// The default name is a random UUID string, so filters created without a name still have
		// distinct names.
		this(UUID.randomUUID().toString());
	}

	public ServiceFilter(String name) {
		this.name = name;
	}

	public ServiceFilter name(String name) {
		this.name = name;
		return this;
	}

	public ServiceFilter description(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Adds a new service target matching pattern
	 */
	public ServiceFilter addServiceTarget(ServiceTargetDefinition target) {
		serviceTargets.add(target);

		return this;
	}

	/**
	 * Synchronized so that the contains check and the add happen as one step, which keeps
	 * duplicates out when threads add the same advice at once.
	 */
	public synchronized ServiceFilter addAdvice(IExecutionAdvice advice) {
		if (!advices.contains(advice)) {
			advices.add(advice);
		}

		return this;
	}

	public boolean removeAdvice(IExecutionAdvice advice) {
		return advices.remove(advice);
	}

	@Override
	public List<IExecutionAdvice> getAdvice() {
		return Collections.unmodifiableList(advices);
	}

	@Override
	public Set<ServiceTargetDefinition> getServiceTargetDefinitions() {
		return Collections.unmodifiableSet(serviceTargets);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean matches(String serviceName, String operationName) {
		// Returns true at the first target that matches both names, and false when there are no
		// targets.
		for (ServiceTargetDefinition target : serviceTargets) {
			if (target.matches(serviceName, operationName))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "ServiceFilter [name=" + name + ", serviceTargets="
				+ serviceTargets + "]";
	}
}
