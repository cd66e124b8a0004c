// Stand-in for androidx.credentials sign-in with Google: see CredentialManager.
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) { super(type, data); }
}
