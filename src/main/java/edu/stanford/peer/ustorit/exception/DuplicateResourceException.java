package edu.stanford.peer.ustorit.exception;

/**
 * Thrown when a resource would duplicate an existing one.
 */
public class DuplicateResourceException extends UStoritException {

    /**
     * Creates an exception with a given explanation
     *
     * @param problem The exception's explanation
     */
    public DuplicateResourceException(String problem)
    {
        super(problem);
    }

}
