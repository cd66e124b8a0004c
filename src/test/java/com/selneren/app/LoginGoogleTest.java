/*
 * Drives the BBXLogin bridge against the test CredentialManager. With no Google account, the page
 * must get semconta; with one, it must get that account's token, id and name.
 */
package com.selneren.app;

import static org.junit.Assert.*;

import androidx.credentials.CredentialManager;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class LoginGoogleTest extends AppTest {
  /**
   * The account is static, so it is cleared to keep it from reaching later tests.
   */
  @After public void semConta() { CredentialManager.setGoogleAccountForTest(null); }

  @Test public void entrarSemContaDaErro() throws Exception {
    chama("BBXLogin", "entrar");
    assertEquals(Arrays.asList("window.bbxLoginErro&&bbxLoginErro(\"semconta\")"), js());
  }

  @Test public void entrarComContaEntregaOToken() throws Exception {
    CredentialManager.setGoogleAccountForTest(new GoogleIdTokenCredential("ana@example.com", "Ana", "eyJ.token.ana"));
    chama("BBXLogin", "entrar");
    // The first evaluated script carries the login JSON as its argument.
    JSONObject r = new JSONObject(args(js().get(0), "bbxLoginFeito"));
    assertEquals("eyJ.token.ana", r.getString("token"));
    assertEquals("ana@example.com", r.getString("id"));
    assertEquals("Ana", r.getString("nome"));
  }
}
