package edu.stanford.peer.ustorit.exception;

/**
 * Thrown when a resource cannot be found; carries the explanation.
 */
public class ResourceNotFoundException extends UStoritException {

    /**
     * Creates an exception with a given explanation
     *
     * @param problem The exception's explanation
     */
    public ResourceNotFoundException(String problem)
    {
        super(problem);
    }

}
