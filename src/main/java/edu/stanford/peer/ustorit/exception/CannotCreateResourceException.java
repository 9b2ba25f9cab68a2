package edu.stanford.peer.ustorit.exception;

/**
 * Thrown when a resource cannot be created; carries the explanation.
 */
public class CannotCreateResourceException extends UStoritException {

    /**
     * Creates an exception with a given explanation
     *
     * @param problem The exception's explanation
     */
    public CannotCreateResourceException(String problem)
    {
        super(problem);
    }
}
