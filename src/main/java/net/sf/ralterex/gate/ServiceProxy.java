package net.sf.ralterex.gate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import net.sf.ralterex.gate.shared.GateException;

/**
 * This class is responsible to create the proxy classes, which allow access to
 * the {@link CallDelegator} class, to execute the calls to business service
 * transparently through Gate. <p>
 * 
 * This class is NOT meant to be used by clients of Gate, rather it is used
 * behind the scene.
 */
public class ServiceProxy implements InvocationHandler {

	private ServiceDefinition serviceDef = null;
	private IClientContext context = null;

	ServiceProxy(ServiceDefinition serviceDef, IClientContext context) {
		this.serviceDef = serviceDef;
		this.context = context;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

		Object retVal = null;

		// Special Case: Get the client context object
		switch (method.getName()) {
		// A no-argument accessClientContext call is answered here with this proxy's context and
		// never reaches CallDelegator. With arguments it falls through and is sent as a normal
		// call.
		case "accessClientContext":
			if (args == null || args.length == 0) {
				return context;
			}
		}

		ServiceRequest request;
		ServiceResponse resp;

		// Normal operation case here

		// Build the request data
		String opName = null;

		// Check if we have the info we need
		for (OperationDefinition opDef : serviceDef.getOperations()) {
			// The first operation whose method target equals the Java method name supplies the
			// operation name. If none does, the method name itself is used.
			if (method.getName().equals(opDef.getMethodTarget())) {
				opName = opDef.getName();
				break;
			}
		}

		// We did not find it, set default
		if (opName == null) {
			opName = method.getName();
		}

		// Create the request
		request = new ServiceRequest(serviceDef.getName(), opName, args,
				context);

		// Execute the request
		resp = CallDelegator.execute(request);

		// Process reponse

		// Error Condition
		if (resp.hasError()) {
			// 1. Check if we expect this kind of exception
			if (resp.isExceptionTypeExpected()) {

				// Expected exceptions are rethrown unchanged, so callers see their declared types.
				throw resp.getReturnedException();
			}
			// 2. Check if the exception is an RunTime. if so, then pass it as
			// is
			else if (RuntimeException.class.isAssignableFrom(resp
					.getReturnedException().getClass())) {
				throw resp.getReturnedException();
			}
			// 3. Otherwise, wrap it as an Gate Exception Type
			else {
				// Any other exception is wrapped with code 402, and the original is kept as the
				// cause.
				throw new GateException(resp.getReturnedException()
						.getLocalizedMessage(), resp.getReturnedException())
						.code(GateException.CODE_SERVICE_UNEXPECTED);
			}
		}
		// No error
		else {
			retVal = resp.getReturnedValue();
		}

		return retVal;
	}
}
