package edu.stanford.peer.ustorit.exception;

/**
 * Thrown for an outdated favorite; carries the given description.
 */
public class OutdatedFavoriteException extends UStoritException {

    /**
     * Creates an exception with a given explanation
     *
     * @param description The exception's explanation
     */
    public OutdatedFavoriteException(String description) {
        super(description);
    }
}
