package net.sf.ralterex.gate;

import java.util.List;
import java.util.Set;

/**
 * A filter that applies its advices to the service calls it matches. Register
 * one with {@link Registry#registerFilter(IServiceFilter)}.
 */
public interface IServiceFilter {

	/**
	 * @return the advices of this filter, in order
	 */
	List<IExecutionAdvice> getAdvice();

	/**
	 * @return the targets this filter matches
	 */
	Set<ServiceTargetDefinition> getServiceTargetDefinitions();

	/**
	 * @return name of the filter
	 */
	String getName();

	/**
	 * @return description of the filter
	 */
	String getDescription();

	/**
	 * @param serviceName service name
	 * @param operationName operation name
	 * @return true if the advices apply to the call
	 */
	boolean matches(String serviceName, String operationName);
}
