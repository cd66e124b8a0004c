// Stand-in for androidx.credentials sign-in with Google: see CredentialManager.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    public static final class Builder {
        public Builder setFilterByAuthorizedAccounts(boolean filter) { return this; }
        /**
         * Ignored, and build() never requires it as the library does.
         */
        public Builder setServerClientId(String id) { return this; }
        public GetGoogleIdOption build() { return new GetGoogleIdOption(); }
    }
}
