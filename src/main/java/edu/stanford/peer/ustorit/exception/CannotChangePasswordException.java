package edu.stanford.peer.ustorit.exception;

/**
 * Thrown when a password cannot be changed; carries the explanation.
 */
public class CannotChangePasswordException extends UStoritException {

    /**
     * Creates an exception with the given explanation
     *
     * @param problem explanation for the exception
     */
    public CannotChangePasswordException(String problem) {
        super(problem);
    }

}
