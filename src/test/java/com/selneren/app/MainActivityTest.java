/*
 * Tests MainActivity as the launcher opens it. It checks that the bridges are registered and the
 * game page is loaded full screen, and that assets are served from the asset host with OTA copies
 * and byte ranges. It also covers external links, page storage through BBXApp, sharing through the
 * app's content provider, the back key deferring to the page, and pause, resume and rotation.
 */
package com.selneren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

public class MainActivityTest extends AppTest {
  /**
   * Status and navigation bar flags that stay set while the game is shown.
   */
  static final int BARRAS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

  @Test public void abreOJogoEmTelaCheia() {
    for (String p : new String[]{"BBXApp", "BBXNativo", "BBXAds", "BBXCompra", "BBXLogin"})
      assertNotNull(p, sw().getJavascriptInterface(p));
    assertEquals(HOST + "bey-battles-x3.html", sw().getLastLoadedUrl());
    // The screen is kept on while the page is open.
    assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(BARRAS, act.getWindow().getDecorView().getSystemUiVisibility() & BARRAS);
  }

  @Test public void servePaginaEMidia() throws Exception {
    WebResourceResponse r = pede(HOST + "bey-battles-x3.html", null);
    assertEquals(200, r.getStatusCode());
    assertEquals("text/html", r.getMimeType());
    assertTrue(texto(r).contains("<html"));
    // A path that climbs out of the asset root with .. gets 404, as does a missing file.
    assertEquals(404, pede(HOST + "../ota_base.json", null).getStatusCode());
    assertEquals(404, pede(HOST + "nada.png", null).getStatusCode());
    // Other hosts are not intercepted: null lets the WebView load them itself.
    assertNull(pede("https://outro.example/bey-battles-x3.html", null));

    // OTA de uma versao anterior ao apk instalado: vale o do apk
    File ota = new File(act.getFilesDir(), "ota");
    ota.mkdirs();
    Files.write(new File(ota, "bey-battles-x3.html").toPath(), "velha".getBytes());
    // Version 0 is below the installed one, so the apk's page wins.
    Files.write(new File(ota, "state.json").toPath(), "{\"version\":0}".getBytes());
    assertTrue(texto(pede(HOST + "bey-battles-x3.html", null)).contains("<html"));
    // Version 1, equal to the installed one, is enough for the OTA copy to be served.
    Files.write(new File(ota, "state.json").toPath(), "{\"version\":1}".getBytes());
    assertEquals("velha", texto(pede(HOST + "bey-battles-x3.html", null)));

    // arquivo OTA no disco: Range da midia responde 206
    File ogg = new File(ota, "som.ogg");
    Files.write(ogg.toPath(), "0123456789".getBytes());
    // The range is inclusive: bytes=2-5 of '0123456789' is 4 bytes, '2345', with Content-Range
    // 2-5/10.
    r = pede(HOST + "som.ogg", Collections.singletonMap("Range", "bytes=2-5"));
    assertEquals(206, r.getStatusCode());
    assertEquals("audio/ogg", r.getMimeType());
    assertEquals("bytes 2-5/10", r.getResponseHeaders().get("Content-Range"));
    assertEquals("2345", texto(r));
    // An open end runs to the last byte: 7- on 10 bytes becomes 7-9.
    r = pede(HOST + "som.ogg", Collections.singletonMap("Range", "bytes=7-"));
    assertEquals("bytes 7-9/10", r.getResponseHeaders().get("Content-Range"));
    // A range that cannot be parsed gets 404, not the whole file.
    assertEquals(404, pede(HOST + "som.ogg", Collections.singletonMap("Range", "bytes=x-")).getStatusCode());
    r = pede(HOST + "som.ogg", null);
    assertEquals(200, r.getStatusCode());
    // Without a Range header, the whole file is served with its length in Content-Length.
    assertEquals("10", r.getResponseHeaders().get("Content-Length"));
  }

  @Test public void links() {
    WebViewClient c = sw().getWebViewClient();
    // Pages on the asset host stay in the WebView.
    assertFalse(c.shouldOverrideUrlLoading(web, req(HOST + "outra.html", null)));
    // Other web links are kept out of the WebView and handed to an ACTION_VIEW activity.
    assertTrue(c.shouldOverrideUrlLoading(web, req("https://site.example/a", null)));
    Intent i = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://site.example/a", i.getDataString());
    // A market: link is consumed too, yet no activity is started for it in this run.
    assertTrue(c.shouldOverrideUrlLoading(web, req("market://details?id=x", null)));
    assertNull(shadowOf(act).getNextStartedActivity());
  }

  @Test public void chavesDaPagina() throws Exception {
    chama("BBXApp", "guardar", "bbx-save", "{\"n\":1}");
    chama("BBXApp", "guardar", "outra", "x");
    // A value of 300001 characters is not stored.
    chama("BBXApp", "guardar", "bbx-grande", new String(new char[300001]));
    assertEquals("{\"n\":1}", chama("BBXApp", "ler", "bbx-save"));
    // Keys without the bbx- prefix are not kept.
    assertNull(chama("BBXApp", "ler", "outra"));
    // chaves lists only the stored keys, as a JSON array.
    assertEquals("[\"bbx-save\"]", chama("BBXApp", "chaves"));
    // Storing null removes the key.
    chama("BBXApp", "guardar", "bbx-save", null);
    assertNull(chama("BBXApp", "ler", "bbx-save"));
  }

  @Test public void compartilhaImagemPeloProvedor() throws Exception {
    // A PNG data URL with text opens a chooser around a send intent, with read access granted on
    // the shared file.
    chama("BBXNativo", "compartilhar", "data:image/png;base64,iVBORw0KGgoAAAA=", "Venci!");
    Intent escolha = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
    assertTrue((escolha.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Intent i = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", i.getType());
    assertEquals("Venci!", i.getStringExtra(Intent.EXTRA_TEXT));
    Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
    // The image is written to cache/compartilhar and exposed under the app's compartilhar
    // authority.
    assertEquals("content://com.selneren.app.compartilhar/resultado.png", u.toString());
    try (InputStream in = act.getContentResolver().openInputStream(u)) {
      // The provider serves the 11 decoded bytes.
      assertEquals(11, in.readAllBytes().length);
    }
    assertTrue(new File(act.getCacheDir(), "compartilhar/resultado.png").isFile());
    // versao returns the native version as a string.
    assertEquals("1", chama("BBXNativo", "versao"));
  }

  @Test public void compartilhaTextoQuandoNaoHaImagem() throws Exception {
    // With neither image nor text, nothing is shared.
    chama("BBXNativo", "compartilhar", "", "");
    assertNull(shadowOf(act).getNextStartedActivity());
    for (String png : new String[]{null, "bm9wZQ=="}) {   // sem imagem; base64 que nao e png
      // Null or non-PNG data falls back to a plain text share.
      chama("BBXNativo", "compartilhar", png, "Venci!");
      Intent i = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals("text/plain", i.getType());
      assertNull(i.getParcelableExtra(Intent.EXTRA_STREAM));
      assertEquals("Venci!", i.getStringExtra(Intent.EXTRA_TEXT));
    }
  }

  @Test public void provedorSoLeituraDaPasta() throws Exception {
    // pasta is the folder the provider serves from.
    File d = CompartilharProvider.pasta(act);
    d.mkdirs();
    Files.write(new File(d, "a.txt").toPath(), "abc".getBytes());
    Files.write(new File(d, ".oculto").toPath(), "x".getBytes());
    ContentResolver cr = act.getContentResolver();
    Uri u = Uri.parse("content://com.selneren.app.compartilhar/a.txt");
    try (InputStream in = cr.openInputStream(u)) { assertEquals("abc", new String(in.readAllBytes())); }
    try (Cursor c = cr.query(u, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("a.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    // The type comes from the file's extension.
    assertEquals("text/plain", cr.getType(u));
    // delete changes nothing and reports 0; insert throws, and opening for writing is refused.
    assertEquals(0, cr.delete(u, null, null));
    try { cr.insert(u, new ContentValues()); fail(); } catch (UnsupportedOperationException e) { }
    try { cr.openOutputStream(u); fail(); } catch (FileNotFoundException e) { }
    Uri oculto = Uri.parse("content://com.selneren.app.compartilhar/.oculto");
    // Names starting with a dot are hidden: no stream and a null query.
    try { cr.openInputStream(oculto); fail(); } catch (FileNotFoundException e) { }
    assertNull(cr.query(oculto, null, null, null, null));
  }

  @Test public void voltarSaiSoQuandoAPaginaDiz() {
    View d = act.getWindow().getDecorView();
    // A full back press does not leave; the app asks the page, through a script that mentions
    // pause-menu.
    d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(sw().getLastEvaluatedJavascript().contains("pause-menu"));
    // The page's answer arrives as a JSON-quoted string: "ok" keeps the app open, while "exit"
    // moves the task to the back.
    ValueCallback<String> cb = sw().getLastEvaluatedJavascriptCallback();
    cb.onReceiveValue("\"ok\"");
    assertFalse(shadowOf(act).isTaskMovedToBack());
    cb.onReceiveValue("\"exit\"");
    assertTrue(shadowOf(act).isTaskMovedToBack());
  }

  @Test public void pausaRetomaEGira() {
    app.pause();
    // Pausing mutes the page's sound and pauses the WebView.
    assertEquals("window.BXSnd&&BXSnd.setMuted(true)", sw().getLastEvaluatedJavascript());
    assertTrue(sw().wasOnPauseCalled());
    // The bars are shown again by hand, so the test can see resume hide them.
    act.getWindow().getDecorView().setSystemUiVisibility(0);
    app.resume();
    // Resume evaluates a script that reads bbx-mute from localStorage, and it resumes the WebView.
    assertTrue(sw().getLastEvaluatedJavascript().contains("localStorage.getItem('bbx-mute')"));
    assertTrue(sw().wasOnResumeCalled());
    assertEquals(BARRAS, act.getWindow().getDecorView().getSystemUiVisibility() & BARRAS);
    act.getWindow().getDecorView().setSystemUiVisibility(0);
    // Regaining window focus also hides the bars again.
    act.onWindowFocusChanged(true);
    assertEquals(BARRAS, act.getWindow().getDecorView().getSystemUiVisibility() & BARRAS);

    // girar: a pagina aberta continua a mesma
    sw().pushEntryToHistory(HOST + "outra.html");
    // recreate builds a new activity, whose WebView must load the page that was current, not the
    // start page.
    app.recreate();
    assertEquals(HOST + "outra.html", shadowOf((WebView) shadowOf(app.get()).getContentView()).getLastLoadedUrl());
  }
}
