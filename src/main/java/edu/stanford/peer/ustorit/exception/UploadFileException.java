package edu.stanford.peer.ustorit.exception;

/**
 * Thrown when a file upload fails; carries the explanation.
 */
public class UploadFileException extends UStoritException {

    /**
     * Creates an exception with a given explanation
     *
     * @param problem The exception's explanation
     */
    public UploadFileException(String problem)
    {
        super(problem);
    }

}
