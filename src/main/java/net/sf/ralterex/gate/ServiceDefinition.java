/*
 * Holds one service read from a descriptor: its name, owning component, scope, lazy flag,
 * free-form properties and named operations, plus the security settings from SecuredDefinition.
 * XMLConfig fills the package-private fields directly and then hands the object to the Registry,
 * and callers only read it through the getters.
 */
package net.sf.ralterex.gate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sf.ralterex.gate.shared.IOperationDefinition;
import net.sf.ralterex.gate.shared.IServiceDefinition;
import net.sf.ralterex.gate.shared.ServiceScope;

/**
 * A service as a descriptor file defines it. Its fields are set by
 * {@link XMLConfig}.
 */
public class ServiceDefinition extends SecuredDefinition implements IServiceDefinition {

	private static final long serialVersionUID = -2512493560371925112L;

	String name;
	String locator;
	String componentTarget;
	/**
	 * This is the scope when the descriptor gives none; XMLConfig also writes SINGLETON for a
	 * missing scope attribute.
	 */
	ServiceScope serviceScope = ServiceScope.SINGLETON;
	boolean lazy;
	Map<String, String> properties = new LinkedHashMap<String, String>();
	/**
	 * Keyed by operation name in descriptor order. XMLConfig refuses a second operation with the
	 * same name, so each key holds the first one read.
	 */
	Map<String, OperationDefinition> operations = new LinkedHashMap<String, OperationDefinition>();

	@Override
	public Set<String> getPropertyKeys() {
		// Returns null rather than an empty set when the service has no properties, so callers
		// must check for null before iterating.
		return properties.isEmpty() ? null : Collections.unmodifiableSet(properties.keySet());
	}

	@Override
	public String getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLocator() {
		return locator;
	}

	@Override
	public String getComponentTarget() {
		return componentTarget;
	}

	@Override
	public ServiceScope getServiceScope() {
		return serviceScope;
	}

	@Override
	public boolean isLazy() {
		return lazy;
	}

	/**
	 * @return the operations of this service, in the order they are defined
	 */
	public Collection<OperationDefinition> getOperations() {
		return Collections.unmodifiableCollection(operations.values());
	}

	/**
	 * @param name operation name
	 * @return the operation of the given name, null when absent
	 */
	public OperationDefinition getOperation(String name) {
		return operations.get(name);
	}

	@Override
	public Collection<IOperationDefinition> getOperationDefinitions() {
		// Copies the values into a new list on each call, so changes to that list don't reach this
		// service, unlike the read-only view from getOperations.
		return new ArrayList<IOperationDefinition>(operations.values());
	}

	@Override
	public IOperationDefinition getOperationDefinition(String name) {
		return operations.get(name);
	}

	@Override
	public String toString() {
		return "ServiceDefinition [name=" + name + ", component=" + componentTarget + ", scope=" + serviceScope + ", operations=" + operations.keySet() + "]";
	}
}
