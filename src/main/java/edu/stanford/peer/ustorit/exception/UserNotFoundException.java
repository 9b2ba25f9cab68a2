package edu.stanford.peer.ustorit.exception;

/**
 * Thrown when a user cannot be found; carries the explanation.
 */
public class UserNotFoundException extends UStoritException {

    /**
     * Creates an exception with a given explanation
     *
     * @param problem The exception's explanation
     */
    public UserNotFoundException(String problem)
    {
        super(problem);
    }

}
