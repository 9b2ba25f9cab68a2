package edu.stanford.peer.ustorit.exception;

/**
 * Thrown when a resource cannot be deleted; carries the explanation.
 */
public class CannotDeleteResourceException extends UStoritException {

    /**
     * Creates an exception with a given explanation
     *
     * @param problem The exception's explanation
     */
    public CannotDeleteResourceException(String problem)
    {
        super(problem);
    }

}
