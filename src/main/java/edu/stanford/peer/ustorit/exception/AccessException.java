package edu.stanford.peer.ustorit.exception;

/**
 * Access exception; only the explanation becomes the exception's message.
 */
public class AccessException extends UStoritException {

    /**
     * Creates an access exception of a certain type
     * @param t the type 
     * @param explanation of the exception
     */
    public AccessException(AccessType t, String explanation)
    {
        super(explanation);
    }
}
