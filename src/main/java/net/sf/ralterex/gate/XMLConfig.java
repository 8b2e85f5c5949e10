/*
 * Parses queued descriptor streams with DOM and turns each component element into a Registry
 * component plus its service and operation definitions. Streams wait in a static list until
 * processRegisteredXMLConfig reads them in the order they were queued, closes each one and empties
 * the list; both methods lock on the class, so queueing and processing don't interleave. Errors
 * are contained at each level: a stream that won't parse, or a badly defined component, service or
 * operation, is logged as a GateException with its code, and the rest goes on.
 */
package net.sf.ralterex.gate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.ralterex.gate.shared.GateException;
import net.sf.ralterex.gate.shared.ServiceScope;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the Gate descriptor files and registers their components, services
 * and operations with the {@link Registry}. Streams are registered first with
 * {@link #registerXMLConfig(InputStream)} and read together by
 * {@link #processRegisteredXMLConfig()}:
 * 
 * <pre>
 * &lt;gate&gt;
 *   &lt;component name="calc" class="example.Calculator"&gt;
 *     &lt;service name="Calculator" scope="SESSION" description="Sums numbers"&gt;
 *       &lt;property name="owner" value="accounts"/&gt;
 *       &lt;operation name="add"/&gt;
 *       &lt;operation name="total" method="sum" remote="false"/&gt;
 *     &lt;/service&gt;
 *   &lt;/component&gt;
 * &lt;/gate&gt;
 * </pre>
 */
public class XMLConfig {

	private static Log log = LogFactory.getLog(XMLConfig.class);

	/**
	 * Shared by every caller until the next processing run clears it; the streams are closed here,
	 * not by whoever queued them.
	 */
	private static List<InputStream> registered = new ArrayList<InputStream>();

	private XMLConfig() {
	}

	/**
	 * Registers a descriptor stream to be read by the next
	 * {@link #processRegisteredXMLConfig()}
	 * 
	 * @param in descriptor stream
	 */
	public static synchronized void registerXMLConfig(InputStream in) {
		registered.add(in);
	}

	/**
	 * Reads and closes every registered stream and registers what it finds; a
	 * bad file or entry is logged with its code and skipped
	 */
	public static synchronized void processRegisteredXMLConfig() {
		for (InputStream in : registered) {
			Document doc = null;
			try {
				// A parse failure leaves doc null, so the stream is still closed below and its
				// content is skipped.
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} catch (Exception e) {
				logError(new GateException("Gate descriptor couldn't be parsed: " + e.getMessage(), e).code(GateException.CODE_GENERIC_PARSING));
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					log.warn("Gate descriptor couldn't be closed", e);
				}
			}
			if (doc != null) {
				// Only the direct component children of the root element are read; the root's own
				// name isn't checked.
				for (Element component : children(doc.getDocumentElement(), "component")) {
					try {
						registerComponent(component);
					} catch (GateException e) {
						logError(e);
					}
				}
			}
		}
		registered.clear();
	}

	private static void registerComponent(Element component) throws GateException {
		String name = required(component, "name");
		String className = required(component, "class");
		Class<?> componentClass;
		try {
			// The thread's context loader is tried first so component classes visible to the
			// calling application are found; when it is null the loader of this class is used, and
			// the class is initialized on load.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			componentClass = Class.forName(className, true, loader != null ? loader : XMLConfig.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new GateException("Class " + className + " of component " + name + " is not found", e).code(GateException.CODE_GENERIC_CLASS_NOT_FOUND);
		}
		// The component is registered before its services and stays registered even when every one
		// of its services fails.
		Registry.registerComponent(name, componentClass);

		for (Element service : children(component, "service")) {
			try {
				Registry.registerService(readService(service, name));
			} catch (GateException e) {
				logError(e);
			}
		}
	}

	private static ServiceDefinition readService(Element service, String componentName) throws GateException {
		ServiceDefinition def = new ServiceDefinition();
		def.name = required(service, "name");
		def.componentTarget = componentName;
		def.locator = attribute(service, "locator");
		String scope = attribute(service, "scope");
		try {
			// Scope text is trimmed and upper-cased before lookup, so scope=" session " gives
			// SESSION; a name that is no ServiceScope constant fails the whole service.
			def.serviceScope = scope == null ? ServiceScope.SINGLETON : ServiceScope.valueOf(scope.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new GateException("Service " + def.name + " has an unknown scope " + scope).code(GateException.CODE_REGISTRY_NOT_WELL_DEFINED);
		}
		def.lazy = flag(service, "lazy", false);
		readSecured(service, def);

		for (Element property : children(service, "property")) {
			// A repeated property name overwrites the earlier value, and a property without a
			// value attribute is stored with a null value.
			def.properties.put(required(property, "name"), attribute(property, "value"));
		}

		for (Element operation : children(service, "operation")) {
			try {
				OperationDefinition op = new OperationDefinition();
				op.name = required(operation, "name");
				String method = attribute(operation, "method");
				// Without a method attribute the Java method has the operation's name, so an
				// operation named add targets the method add.
				op.methodTarget = method != null ? method : op.name;
				readSecured(operation, op);
				// The duplicate check runs after the operation is fully read, so only the first
				// definition of a name is kept and the later one is logged.
				if (def.operations.containsKey(op.name)) {
					throw new GateException("Operation " + def.name + "." + op.name + " is already defined").code(GateException.CODE_REGISTRY_ALREADY_REGISTERED);
				}
				def.operations.put(op.name, op);
			} catch (GateException e) {
				logError(e);
			}
		}
		return def;
	}

	private static void readSecured(Element element, SecuredDefinition def) {
		def.description = attribute(element, "description");
		def.remoteAccessEnabled = flag(element, "remote", true);
		def.authenticationRequiredToUse = flag(element, "authenticateToUse", false);
		def.authenticationRequiredToInspect = flag(element, "authenticateToInspect", false);
		def.secureProtocolRequiredToUse = flag(element, "secureToUse", false);
		def.secureProtocolRequiredToInspect = flag(element, "secureToInspect", false);
		def.authorizedRolesToUse = roles(element, "rolesToUse");
		def.authorizedRolesToInspect = roles(element, "rolesToInspect");
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		// getChildNodes gives only the direct children, so elements with the same tag nested
		// deeper down are not collected.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tag)) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static String attribute(Element element, String name) {
		// hasAttribute is checked first so that an absent attribute yields null and callers can
		// apply their own defaults.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static String required(Element element, String name) throws GateException {
		String value = attribute(element, name);
		if (value == null || value.trim().length() == 0) {
			throw new GateException("Element " + element.getNodeName() + " has no " + name + " attribute").code(GateException.CODE_REGISTRY_NOT_WELL_DEFINED);
		}
		return value.trim();
	}

	private static boolean flag(Element element, String name, boolean defaultValue) {
		String value = attribute(element, name);
		// Boolean.parseBoolean accepts only "true" in any letter case, so remote="yes" or
		// remote="1" reads as false, not as the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	private static List<String> roles(Element element, String name) {
		String value = attribute(element, name);
		if (value == null) {
			return null;
		}
		List<String> roles = new ArrayList<String>();
		// The list keeps the given order and drops blank pieces, so "admin, ,root" becomes [admin,
		// root]; an attribute with no names yields an empty list, not null.
		for (String role : value.split(",")) {
			if (role.trim().length() > 0) {
				roles.add(role.trim());
			}
		}
		return roles;
	}

	private static void logError(GateException e) {
		log.error("Gate descriptor error " + e.getCode() + ": " + e.getMessage(), e);
	}
}
