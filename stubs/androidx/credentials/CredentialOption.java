// Stand-in for androidx.credentials sign-in with Google: see CredentialManager.
package androidx.credentials;

/**
 * Empty, unlike the library's class, which carries a type and request data.
 */
public abstract class CredentialOption {}
