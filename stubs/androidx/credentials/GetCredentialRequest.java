// Stand-in for androidx.credentials sign-in with Google: see CredentialManager.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) { this.options = options; }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption o) { options.add(o); return this; }
        /**
         * Builds even with no option added, where the library throws.
         */
        public GetCredentialRequest build() { return new GetCredentialRequest(options); }
    }
}
