package net.sf.ralterex.gate;

/**
 * An advice that runs around the calls that a {@link IServiceFilter} matches.
 * Through the request, the response and the request's client context it can
 * read and add headers.
 */
public interface IExecutionAdvice {

	/**
	 * Runs before the call; an exception thrown here ends the call with a
	 * GateException of code 2 wrapping it
	 * 
	 * @param request the service request
	 * @throws Exception to stop the call
	 */
	void before(ServiceRequest request) throws Exception;

	/**
	 * Runs once the response of the call is made
	 * 
	 * @param request the service request
	 * @param response the service response
	 */
	void after(ServiceRequest request, ServiceResponse response);
}
