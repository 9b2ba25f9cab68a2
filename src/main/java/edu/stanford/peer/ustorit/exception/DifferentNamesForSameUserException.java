package edu.stanford.peer.ustorit.exception;

/**
 * Thrown when one user is found under different names.
 */
public class DifferentNamesForSameUserException extends UStoritException {

	/**
	 * Creates an exception with the given explanation
	 * 
	 * @param problem
	 *            explanation for the exception
	 */
	public DifferentNamesForSameUserException(String problem) {
		super(problem);
	}

}
