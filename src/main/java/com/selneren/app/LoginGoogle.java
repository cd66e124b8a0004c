/*
 * Lets the page's JavaScript start Google sign-in through Credential Manager and hands the outcome
 * back as a call into the page. Ponte only posts entra to the main thread. entra builds a request
 * with one Google ID option, and the manager's result is posted back to the same main-thread
 * Handler. recebe checks that the credential is a Google ID token and sends token, id and name as
 * one JSON object; every failure path ends in erro, which sends a single quoted error kind. Both
 * outcomes go through js, which calls the named window function only if the page defined it.
 */
package com.selneren.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Login com Google via Credential Manager, chamado pelo JS do WebView.
 * O resultado volta ao JS por bbxLoginFeito({token, id, nome}) ou bbxLoginErro(tipo),
 * tipo 'cancelou', 'semconta' ou 'erro'.
 */
final class LoginGoogle {
    /** Client ID (web) do servidor no Google Cloud; placeholder, como os IDs de AdIds. */
    static final String CLIENTE_WEB = "000000000000-00000000000000000000000000000000.apps.googleusercontent.com";

    private final Activity act;
    private final WebView web;
    /**
     * Main-thread handler shared by the bridge and the credential callback, so entra, recebe, erro
     * and every evaluateJavascript call run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    LoginGoogle(Activity act, WebView web) { this.act = act; this.web = web; }
    /**
     * Object to register on the WebView as a JavaScript interface; the tests reach it as BBXLogin.
     */
    Object ponte() { return new Ponte(); }

    final class Ponte {
        /** Abre a escolha de conta Google do Android. */
        @JavascriptInterface public void entrar() {
            // JavaScript interface methods are called off the main thread, so the work is posted;
            // entrar returns at once and the page learns the outcome only through the callbacks.
            ui.post(new Runnable() { @Override public void run() { entra(); } });
        }
    }

    private void entra() {
        // setFilterByAuthorizedAccounts(false) offers every Google account on the device, not only
        // ones already used with this app, and the server client ID names who the ID token is for.
        GetCredentialRequest pedido = new GetCredentialRequest.Builder()
            .addCredentialOption(new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false).setServerClientId(CLIENTE_WEB).build())
            .build();
        // O resultado chega na thread da UI.
        CredentialManager.create(act).getCredentialAsync(act, pedido, null,
            new Executor() { @Override public void execute(Runnable r) { ui.post(r); } },
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                // A success still passes through recebe, which may turn it into an error.
                @Override public void onResult(GetCredentialResponse r) { recebe(r.getCredential()); }
                @Override public void onError(GetCredentialException e) {
                    // Cancellation maps to 'cancelou', no available credential to 'semconta', any
                    // other GetCredentialException to 'erro'.
                    erro(e instanceof GetCredentialCancellationException ? "cancelou"
                        : e instanceof NoCredentialException ? "semconta" : "erro");
                }
            });
    }

    private void recebe(Credential c) {
        // A Google ID token arrives as a CustomCredential of the Google ID token type; any other
        // credential is reported as plain 'erro'.
        if (!(c instanceof CustomCredential)
                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) {
            erro("erro");
            return;
        }
        try {
            // createFrom parses the credential's Bundle; a failure there or while building the
            // JSON falls into the catch and becomes 'erro'. A null display name leaves nome out of
            // the object.
            GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(c.getData());
            // The JSON text is pasted in as the argument, so the page receives an object literal,
            // not a string.
            js("bbxLoginFeito", new JSONObject()
                .put("token", g.getIdToken())
                .put("id", g.getId())
                .put("nome", g.getDisplayName())
                .toString());
        } catch (Exception e) { erro("erro"); }
    }

    /**
     * quote makes the kind a JS string literal: erro("semconta") evaluates
     * window.bbxLoginErro&&bbxLoginErro("semconta").
     */
    private void erro(String tipo) { js("bbxLoginErro", JSONObject.quote(tipo)); }
    private void js(String fn, String args) {
        // The window.fn&& guard turns the call into a no-op when the page has not defined fn,
        // instead of a ReferenceError. args goes in unescaped, so callers must pass valid JS. No
        // callback is passed because the result is not used.
        web.evaluateJavascript("window." + fn + "&&" + fn + "(" + args + ")", null);
    }
}
