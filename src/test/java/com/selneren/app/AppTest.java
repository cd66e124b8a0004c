/*
 * Each test starts with MainActivity set up and its WebView in hand. chama reaches the page
 * bridges by reflection, as JavaScript would. js drains the main looper and collects each newly
 * evaluated script in order. req and pede feed requests to the WebViewClient's interception. args
 * and texto unpack what comes back.
 */
package com.selneren.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** O app aberto como o launcher abre: MainActivity sob o Robolectric, com a pagina falando pelas pontes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  /**
   * Host the page is served from; pede gets null for other hosts, which are not intercepted.
   */
  static final String HOST = "https://appassets.androidplatform.net/";
  ActivityController<MainActivity> app;
  MainActivity act;
  WebView web;

  @Before public void abre() {
    // setup() runs create, start and resume, so the bridges are registered and the page load has
    // begun before any test body runs.
    app = Robolectric.buildActivity(MainActivity.class).setup();
    act = app.get();
    // The activity's content view is the WebView itself.
    web = (WebView) shadowOf(act).getContentView();
  }

  ShadowWebView sw() { return shadowOf(web); }

  /** Chama pelo nome um metodo que a pagina enxerga na ponte, como o JS faz. */
  Object chama(String ponte, String metodo, Object... args) throws Exception {
    Object p = sw().getJavascriptInterface(ponte);
    // Matches only by name, argument count and annotation, so argument types are not checked; a
    // wrong type throws at invoke, and getDeclaredMethods skips inherited methods.
    for (Method m : p.getClass().getDeclaredMethods())
      if (m.getName().equals(metodo) && m.getParameterCount() == args.length
          && m.isAnnotationPresent(JavascriptInterface.class)) {
        // Bridge classes need not be public, so access checks are switched off before the call.
        m.setAccessible(true);
        return m.invoke(p, args);
      }
    throw new NoSuchMethodException(ponte + "." + metodo);
  }

  /** Roda a fila da UI e devolve, em ordem, o JS que o app avaliou. */
  List<String> js() {
    List<String> r = new ArrayList<>();
    ShadowLooper l = shadowOf(Looper.getMainLooper());
    // Starts from the current script, so evaluations made before this call are not returned.
    String ultimo = sw().getLastEvaluatedJavascript();
    while (!l.isIdle()) {
      // Runs one task at a time, so every task's evaluation is seen; a task that evaluates twice
      // yields only its last script.
      l.runOneTask();
      String s = sw().getLastEvaluatedJavascript();
      if (s != ultimo) r.add(ultimo = s);   // por identidade: cada chamada monta uma String nova
    }
    return r;
  }

  /** Um pedido da pagina, ao host dos assets ou a outro. */
  WebResourceRequest req(String url, final Map<String, String> headers) {
    final Uri u = Uri.parse(url);
    // A minimal request: always a main-frame GET with no gesture or redirect; headers may be null.
    return new WebResourceRequest() {
      public Uri getUrl() { return u; }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  WebResourceResponse pede(String url, Map<String, String> headers) {
    // Returns whatever the interception gives, or null when the app leaves the load to the
    // WebView.
    return sw().getWebViewClient().shouldInterceptRequest(web, req(url, headers));
  }

  /** Os argumentos de uma chamada window.fn&&fn(...) que o app avaliou. */
  static String args(String js, String fn) {
    assertTrue(js, js.startsWith("window." + fn + "&&" + fn + "("));
    // Keeps what lies between the first '(' and the final character: with fn f, window.f&&f(1,2)
    // gives 1,2.
    return js.substring(js.indexOf('(') + 1, js.length() - 1);
  }

  static String texto(WebResourceResponse r) throws Exception {
    // Reads the whole body; a response with no data throws.
    return new String(r.getData().readAllBytes(), "UTF-8");
  }
}
