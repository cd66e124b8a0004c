// Stand-in for androidx.credentials sign-in with Google: see CredentialManager.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    /**
     * Holds no type and no errorMessage, unlike the library's GetCredentialException.
     */
    protected GetCredentialException(String message) { super(message); }
}
