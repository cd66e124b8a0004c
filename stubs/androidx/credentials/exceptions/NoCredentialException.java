// Stand-in for androidx.credentials sign-in with Google: see CredentialManager.
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) { super(message); }
}
