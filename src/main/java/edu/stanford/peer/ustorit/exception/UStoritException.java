package edu.stanford.peer.ustorit.exception;

/**
 * Checked base for this package's exceptions, so callers must catch or declare.
 */
public class UStoritException extends Exception{

    /**
     * Default ustoritException
     *
     * @param description of the exception
     */
    public UStoritException(String description)
    {
        super(description);
    }

}
