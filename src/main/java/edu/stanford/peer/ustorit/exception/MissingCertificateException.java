package edu.stanford.peer.ustorit.exception;

/**
 * Thrown with a fixed message when no valid certificate is presented.
 */
public class MissingCertificateException extends UStoritException {

	/**
	 * Creates an new instance of MissingCertificateException
	 * 
	 */
	public MissingCertificateException() {
		super("Valid certificate not presented.");
	}
}
