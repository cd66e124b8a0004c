// Stand-in for androidx.credentials sign-in with Google: see CredentialManager.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    /** A Google account: its id (e-mail), display name and Google ID token. */
    public GoogleIdTokenCredential(String id, String displayName, String idToken) {
        this(new Bundle());
        getData().putString("id", id);
        getData().putString("name", displayName);
        getData().putString("token", idToken);
    }

    private GoogleIdTokenCredential(Bundle data) { super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data); }

    /**
     * Checks nothing; the library throws on bad data.
     */
    public static GoogleIdTokenCredential createFrom(Bundle data) { return new GoogleIdTokenCredential(data); }

    public String getId() { return getData().getString("id"); }
    public String getDisplayName() { return getData().getString("name"); }
    public String getIdToken() { return getData().getString("token"); }
}
