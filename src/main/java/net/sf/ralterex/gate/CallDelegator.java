package net.sf.ralterex.gate;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.sf.ralterex.gate.shared.GateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes a {@link ServiceRequest} on its service: checks the use, finds the
 * method and the instance, runs the advices of the matching filters around the
 * call, and answers a {@link ServiceResponse}.
 */
public class CallDelegator {

	private static Log log = LogFactory.getLog(CallDelegator.class);

	private CallDelegator() {
	}

	/**
	 * Executes the request; it never throws, every failure is the response's
	 * exception. A request without a client context is a local call.
	 * 
	 * @param request service request
	 * @return service response
	 */
	public static ServiceResponse execute(ServiceRequest request) {
		if (request.getClientContext() == null) {
			// A local context takes its place, and the request headers are copied over.
			ServiceRequest local = new ServiceRequest(request.getServiceName(), request.getOperationName(), request.getParameters(), new SimpleLocalClientContext());
			for (String key : request.headerKeySet()) {
				local.addToHeader(key, request.getFromHeader(key));
			}
			request = local;
		}
		IClientContext context = request.getClientContext();
		String serviceName = request.getServiceName();
		String operationName = request.getOperationName();
		// A null parameter array is taken as no parameters.
		Object[] parameters = request.getParameters() == null ? new Object[0] : request.getParameters();

		try {
			ServiceDefinition def = Registry.getServiceDefinition(serviceName, context);
			// getServiceDefinition has already applied the inspect checks, so an unknown operation
			// is reported only to a client that may see the service.
			OperationDefinition op = def.getOperation(operationName);
			if (op == null) {
				throw new GateException("The requested operation " + serviceName + "." + operationName + " is not found!").code(GateException.CODE_REGISTRY_OPERATION_NOT_FOUND);
			}

			String operation = "Operation " + serviceName + "." + operationName;
			// The service is checked before the operation, so a service refusal wins.
			checkUse("Service " + serviceName, def, context);
			checkUse(operation, op, context);

			Method method = null;
			// Candidates come sorted by parameter count, and the first that fits wins.
			for (Method candidate : Registry.findNameMatchingMethods(serviceName, operationName, context)) {
				if (fits(candidate.getParameterTypes(), parameters)) {
					method = candidate;
					break;
				}
			}
			if (method == null) {
				throw new GateException(operation + " has no method that takes the given parameters").code(GateException.CODE_REGISTRY_OPERATION_NOT_FOUND);
			}

			// Made only once a method fits, so a refused or unmatched call never creates an
			// instance.
			Object instance = Registry.getServiceInstance(def, context);

			List<IExecutionAdvice> advices = new ArrayList<IExecutionAdvice>();
			for (IServiceFilter filter : Registry.getFilters()) {
				if (filter.matches(serviceName, operationName)) {
					advices.addAll(filter.getAdvice());
				}
			}
			// Before-advices run in filter order. The first failure stops the rest and the call,
			// and no after-advice runs.
			for (IExecutionAdvice advice : advices) {
				try {
					advice.before(request);
				} catch (Exception e) {
					throw new GateException("Advice of " + operation + " failed: " + e.getMessage(), e).code(GateException.CODE_GENERIC_INTERCEPTOR);
				}
			}

			ServiceResponse response;
			try {
				// IllegalAccessException and IllegalArgumentException from invoke go to the
				// generic catch as code CODE_SERVICE_UNEXPECTED.
				response = new ServiceResponse(method.invoke(instance, parameters), method.getReturnType());
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				// A service exception becomes the response, marked by whether the method declares
				// it.
				response = new ServiceResponse(cause, isDeclared(method, cause));
			}

			for (IExecutionAdvice advice : advices) {
				// An exception here falls to the generic catch and replaces the whole response.
				advice.after(request, response);
			}
			return response;
		} catch (GateException e) {
			log.debug("Call " + serviceName + "." + operationName + " refused", e);
			return new ServiceResponse(e);
		} catch (Exception e) {
			log.error("Call " + serviceName + "." + operationName + " failed", e);
			return new ServiceResponse(new GateException(e.getMessage(), e).code(GateException.CODE_SERVICE_UNEXPECTED));
		}
	}

	/**
	 * Refuses a remote call of a local service or operation with 403, and the
	 * use that its security attributes don't allow to the client
	 */
	private static void checkUse(String target, SecuredDefinition def, IClientContext context) throws GateException {
		// Local-only is checked first, so a remote caller gets this code before any security
		// check.
		if (!def.isRemoteAccessEnabled() && !context.isLocal()) {
			throw new GateException(target + " is only allowed to use for local calls").code(GateException.CODE_SERVICE_LOCAL_USE_ONLY);
		}
		Registry.checkAccess(target, def.isAuthenticationRequiredToUse(), def.getAuthorizedRolesToUse(), def.isSecureProtocolRequiredToUse(), context);
	}

	private static boolean fits(Class<?>[] types, Object[] parameters) {
		// Varargs are one array parameter: sum(int...) fits only a single int[] argument.
		if (types.length != parameters.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// a primitive takes its wrapper: the class of an element of its array
			Class<?> type = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
			// null fits any non-primitive. There is no widening, so an Integer does not fit a long
			// parameter.
			if (parameters[i] == null ? types[i].isPrimitive() : !type.isInstance(parameters[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean isDeclared(Method method, Throwable cause) {
		for (Class<?> declared : method.getExceptionTypes()) {
			// Subclasses of a declared type count; an undeclared unchecked exception gives false.
			if (declared.isInstance(cause)) {
				return true;
			}
		}
		return false;
	}
}
