package edu.stanford.peer.ustorit.exception;

/**
 * Thrown when a credential cannot be added; carries the explanation.
 */
public class CannotAddCredentialException extends UStoritException {

    /**
     * Creates an exception with a given explanation
     *
     * @param problem The exception's explanation
     */
    public CannotAddCredentialException(String problem)
    {
        super(problem);
    }

}
