package net.sf.ralterex.gate;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ralterex.gate.shared.GateException;
import net.sf.ralterex.gate.shared.ServiceScope;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the components, services and filters of Gate, and the instances of
 * its singleton services.
 */
public class Registry {

	private static Log log = LogFactory.getLog(Registry.class);

	/**
	 * Keeps service instances apart from other stage attributes, e.g.
	 * "net.sf.ralterex.gate.service.Calculator".
	 */
	private static final String INSTANCE_KEY_PREFIX = "net.sf.ralterex.gate.service.";

	private static Map<String, Class<?>> components = new ConcurrentHashMap<String, Class<?>>();

	private static Map<String, ServiceDefinition> services = new ConcurrentHashMap<String, ServiceDefinition>();

	private static Map<String, Object> singletons = new ConcurrentHashMap<String, Object>();

	/**
	 * Copy-on-write, so CallDelegator iterates without a lock while filters are added.
	 */
	private static List<IServiceFilter> filters = new CopyOnWriteArrayList<IServiceFilter>();

	private Registry() {
	}

	/**
	 * Registers a component class under its name
	 * 
	 * @param name component name
	 * @param componentClass class of the component
	 * @throws GateException 301 when the name holds another class
	 */
	public static void registerComponent(String name, Class<?> componentClass) throws GateException {
		// Atomic; registering the same class again under the name is accepted silently.
		Class<?> old = components.putIfAbsent(name, componentClass);
		if (old != null && !old.equals(componentClass)) {
			throw new GateException("Component " + name + " is already registered as " + old.getName()).code(GateException.CODE_REGISTRY_ALREADY_REGISTERED);
		}
	}

	/**
	 * Registers a service of a registered component; a singleton that is not
	 * lazy is made now
	 * 
	 * @param def service definition
	 * @throws GateException 301 when a service of the name is registered, 101
	 *             when its component is not, 102 when its instance can't be made
	 */
	public static synchronized void registerService(ServiceDefinition def) throws GateException {
		// Synchronized, so two registrations of one name cannot both pass this check.
		if (services.containsKey(def.getName())) {
			throw new GateException("Service " + def.getName() + " is already registered").code(GateException.CODE_REGISTRY_ALREADY_REGISTERED);
		}
		if (def.getServiceScope() == ServiceScope.SINGLETON && !def.isLazy()) {
			// The instance is made before the service is stored, so a failing constructor leaves
			// the service unregistered.
			singletons.put(def.getName(), newInstance(def));
		} else {
			// Checks that the component exists even though no instance is made yet.
			componentClass(def);
		}
		services.put(def.getName(), def);
		log.info("Service registered: " + def);
	}

	/**
	 * Registers a filter whose advices run around the calls it matches
	 * 
	 * @param filter service filter
	 */
	public static void registerFilter(IServiceFilter filter) {
		filters.add(filter);
	}

	/**
	 * The live list is returned, not a copy.
	 */
	static List<IServiceFilter> getFilters() {
		return filters;
	}

	/**
	 * Returns the services that the client may inspect
	 * 
	 * @param context client context
	 * @return service definitions by name
	 */
	public static Map<String, ServiceDefinition> getServiceDefinitions(IClientContext context) {
		// Sorted by name. Services that fail the inspect checks are left out without error.
		Map<String, ServiceDefinition> result = new TreeMap<String, ServiceDefinition>();
		for (ServiceDefinition def : services.values()) {
			try {
				checkInspect(def, context);
				result.put(def.getName(), def);
			} catch (GateException e) {
				// not visible to this client
			}
		}
		return result;
	}

	/**
	 * Returns the service of the given name when the client may inspect it
	 * 
	 * @param serviceName service name
	 * @param context client context
	 * @return service definition
	 * @throws GateException 304 when unknown, 201, 202 or 203 when the client
	 *             may not inspect it
	 */
	public static ServiceDefinition getServiceDefinition(String serviceName, IClientContext context) throws GateException {
		// A null name is reported as not found; ConcurrentHashMap.get would throw on a null key.
		ServiceDefinition def = serviceName == null ? null : services.get(serviceName);
		if (def == null) {
			throw new GateException("Service " + serviceName + " is not found!").code(GateException.CODE_REGISTRY_SERVICE_NOT_FOUND);
		}
		checkInspect(def, context);
		return def;
	}

	/**
	 * Returns the public methods of the service's component that are named as
	 * the operation's method target, the fewer parameters first
	 * 
	 * @param serviceName service name
	 * @param operationName operation name
	 * @param context client context
	 * @return matching methods
	 * @throws GateException 303 for an unknown operation, and as
	 *             {@link #getServiceDefinition(String, IClientContext)}
	 */
	public static List<Method> findNameMatchingMethods(String serviceName, String operationName, IClientContext context) throws GateException {
		ServiceDefinition def = getServiceDefinition(serviceName, context);
		OperationDefinition op = def.getOperation(operationName);
		if (op == null) {
			throw new GateException("The requested operation " + serviceName + "." + operationName + " is not found!").code(GateException.CODE_REGISTRY_OPERATION_NOT_FOUND);
		}
		List<Method> methods = new ArrayList<Method>();
		// getMethods includes inherited public methods, those of Object too.
		for (Method method : componentClass(def).getMethods()) {
			if (method.getName().equals(op.getMethodTarget())) {
				methods.add(method);
			}
		}
		// The sort is stable, so methods with the same parameter count keep the order getMethods
		// gave.
		Collections.sort(methods, new Comparator<Method>() {
			public int compare(Method m1, Method m2) {
				return m1.getParameterTypes().length - m2.getParameterTypes().length;
			}
		});
		return methods;
	}

	/**
	 * Returns a proxy of the given interface whose calls go through Gate to
	 * the service
	 * 
	 * @param serviceName service name
	 * @param serviceInterface interface the service answers
	 * @param context client context, a local one when null
	 * @return the proxy
	 * @throws GateException as {@link #getServiceDefinition(String, IClientContext)}
	 */
	public static <T> T getService(String serviceName, Class<T> serviceInterface, IClientContext context) throws GateException {
		if (context == null) {
			// A null context makes this a local call.
			context = new SimpleLocalClientContext();
		}
		ServiceDefinition def = getServiceDefinition(serviceName, context);
		// The definition and inspect checks are resolved once here, when the proxy is made, not on
		// each call.
		return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface }, new ServiceProxy(def, context)));
	}

	/**
	 * Returns the instance of the service for its scope: one for all, one per
	 * session stage or one per request stage of the client
	 */
	static Object getServiceInstance(ServiceDefinition def, IClientContext context) throws GateException {
		if (def.getServiceScope() == ServiceScope.SINGLETON) {
			// Locked so that two threads never make two instances of a lazy singleton.
			synchronized (singletons) {
				Object instance = singletons.get(def.getName());
				if (instance == null) {
					instance = newInstance(def);
					singletons.put(def.getName(), instance);
				}
				return instance;
			}
		}
		// Every scope other than SINGLETON and SESSION uses the request stage.
		IDataStage stage = context.getDataStage(def.getServiceScope() == ServiceScope.SESSION ? IDataStage.Scope.SESSION : IDataStage.Scope.REQUEST);
		String key = INSTANCE_KEY_PREFIX + def.getName();
		Object instance = stage.getAttribute(key);
		if (instance == null) {
			instance = newInstance(def);
			stage.setAttribute(key, instance);
		}
		return instance;
	}

	/**
	 * Refuses the use of the service or operation flags to the client
	 * 
	 * @throws GateException 201 no user, 202 no role, 203 not secure
	 */
	static void checkAccess(String target, boolean authenticationRequired, List<String> roles, boolean secureRequired, IClientContext context) throws GateException {
		// Checked in order: user, roles, protocol. The first failure decides the code.
		if (authenticationRequired && context.getClientUser() == null) {
			throw new GateException(target + " requires an authenticated user").code(GateException.CODE_SECURITY_AUTHENTICATION_REQUIRED);
		}
		// A null or empty role list means no role check.
		if (roles != null && !roles.isEmpty()) {
			boolean inRole = false;
			for (String role : roles) {
				// One matching role is enough; once one matches, no further role is asked.
				inRole = inRole || context.isUserInRole(role);
			}
			if (!inRole) {
				throw new GateException("User " + context.getClientUser() + " is not authorized for " + target).code(GateException.CODE_SECURITY_NOT_AUTHORIZED);
			}
		}
		if (secureRequired && !context.isProtocolSecure()) {
			throw new GateException(target + " requires a secure protocol").code(GateException.CODE_SECURITY_PROTOCOL_SECURITY_REQUIRED);
		}
	}

	/**
	 * Inspection uses the inspect flags; calls are checked against the use flags by CallDelegator.
	 */
	private static void checkInspect(ServiceDefinition def, IClientContext context) throws GateException {
		checkAccess("Service " + def.getName(), def.isAuthenticationRequiredToInspect(), def.getAuthorizedRolesToInspect(), def.isSecureProtocolRequiredToInspect(), context);
	}

	private static Class<?> componentClass(ServiceDefinition def) throws GateException {
		Class<?> componentClass = components.get(def.getComponentTarget());
		if (componentClass == null) {
			throw new GateException("Component " + def.getComponentTarget() + " of service " + def.getName() + " is not found!").code(GateException.CODE_COMPONENT_NOT_FOUND);
		}
		return componentClass;
	}

	private static Object newInstance(ServiceDefinition def) throws GateException {
		Class<?> componentClass = componentClass(def);
		try {
			// Needs a public no-argument constructor. Any failure, including an exception from the
			// constructor, becomes CODE_COMPONENT_INITIALIZATION.
			return componentClass.getConstructor().newInstance();
		} catch (Exception e) {
			throw new GateException("Component " + componentClass.getName() + " of service " + def.getName() + " couldn't be made", e).code(GateException.CODE_COMPONENT_INITIALIZATION);
		}
	}
}
