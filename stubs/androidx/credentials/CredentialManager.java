// Stand-in for androidx.credentials' Credential Manager with the googleid option. The served
// libraries sign in only through the device's credential service, which no machine here has, so
// the sign-in service is not rebuilt: only the members LoginGoogle calls. There is no Google
// account on the device (the no-credential error) unless a test's own call adds one; with one,
// a request with a Google ID option gets that account's Google ID credential.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private static GoogleIdTokenCredential account;

    /** Puts a Google account on the device (null takes it away), for a test. */
    public static void setGoogleAccountForTest(GoogleIdTokenCredential a) { account = a; }

    public static CredentialManager create(Context context) { return new CredentialManager(); }

    /**
     * Unlike the library, this ignores the context and the cancellation signal, shows no picker,
     * and answers only from the static account as read at call time.
     */
    public void getCredentialAsync(Context context, final GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        final GoogleIdTokenCredential a = account;
        executor.execute(new Runnable() {
            @Override public void run() {
                boolean google = false;
                for (CredentialOption o : request.options) google |= o instanceof GetGoogleIdOption;
                if (a == null || !google) callback.onError(new NoCredentialException("No credentials available"));
                else callback.onResult(new GetCredentialResponse(new CustomCredential(a.getType(), a.getData())));
            }
        });
    }
}
