// Stand-in for androidx.credentials sign-in with Google: see CredentialManager.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) { super(message); }
}
