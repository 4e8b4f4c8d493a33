package com.calvomex.util;

/**
 * A class which can perform an action based on the given input and return a result. This is similar
 * to {@link java.util.concurrent.Callable}, but this has parameters.
 *
 */
@Deprecated
public interface Function<I, O> {
	/**
	 * Calls this function with the given input. The result is returned by this function, if it was
	 * successful.
	 * 
	 * @param input
	 *            the input object to pass to the function
	 * @return the result of the function after running on the given input
	 */
	O apply(I input);
}
