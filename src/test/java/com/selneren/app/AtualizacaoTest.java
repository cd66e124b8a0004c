/*
 * Tests over-the-air updates and on-demand files against a local HTTP server that serves a
 * temporary folder. Each test points the app at that server through the bbx.update.url property
 * and publishes files plus a versao.json manifest that lists each file's SHA-1 and length. It then
 * triggers BBXApp.atualizar, waits while atualizando is true, and checks the scripts the app
 * evaluated, the paths the server saw, and what the asset host now serves.
 */
package com.selneren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Atualizacao OTA e arquivos sob demanda contra um servidor estatico local (pasta temporaria). */
public class AtualizacaoTest extends AppTest {
  HttpServer srv;
  File raiz;
  /**
   * Requested paths in arrival order, without the leading slash; the server's threads write them,
   * hence the concurrent list.
   */
  final List<String> pedidos = new CopyOnWriteArrayList<>();
  /**
   * When set, every request blocks until the latch is counted down, which keeps an update check
   * running.
   */
  volatile CountDownLatch trava;

  @Before public void servidor() throws Exception {
    raiz = Files.createTempDirectory("servidor").toFile();
    // Port 0 lets the system choose a free port, which is read back for the update URL.
    srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/", x -> {
      // The path is resolved under raiz; a missing file gets 404, and length -1 means no response
      // body.
      String p = x.getRequestURI().getPath().substring(1);
      pedidos.add(p);
      try { if (trava != null) trava.await(); } catch (InterruptedException e) { }
      File f = new File(raiz, p);
      byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
      x.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? b.length : -1);
      x.getResponseBody().write(b);
      x.close();
    });
    srv.start();
    // Set before the app's first check; cleared in para so no later test reaches a stopped server.
    System.setProperty("bbx.update.url", "http://127.0.0.1:" + srv.getAddress().getPort() + "/");
  }

  @After public void para() {
    srv.stop(0);
    System.clearProperty("bbx.update.url");
  }

  void publica(String p, String conteudo) throws Exception {
    File f = new File(raiz, p);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), conteudo.getBytes("UTF-8"));
  }

  static String sha1(String s) throws Exception {
    StringBuilder sb = new StringBuilder();
    // Lower-case hex SHA-1 of the UTF-8 bytes, the form that versao.json, state.json and sob.json
    // hold.
    for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  /** Pede a atualizacao como a pagina e devolve o JS de quando a verificacao acabou. */
  List<String> atualiza() throws Exception {
    chama("BBXApp", "atualizar");
    return fim();
  }

  List<String> fim() throws Exception {
    // Polls every 10 ms for at most 1000 rounds, about 10 s, while the check runs off the main
    // thread, then drains the main looper for the scripts it posted.
    for (int i = 0; i < 1000 && (Boolean) chama("BBXApp", "atualizando"); i++) Thread.sleep(10);
    return js();
  }

  @Test public void verificaAposAbrirEAvisaEmDia() throws Exception {
    publica("versao.json", "{\"version\":1,\"files\":{}}");
    // No request 2400 ms after opening; the automatic check has gone out by 2500 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
    assertTrue(pedidos.isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(Arrays.asList(), fim());   // automatica e em dia: nada a dizer
    assertEquals(Arrays.asList("versao.json"), pedidos);

    // The latch holds the server so the manual check is still running when a second one is asked
    // for.
    trava = new CountDownLatch(1);
    chama("BBXApp", "atualizar");
    assertTrue((Boolean) chama("BBXApp", "atualizando"));
    chama("BBXApp", "checkUpdate");   // ja verificando: nao comeca outra
    trava.countDown();
    // The manual check reports up to date at version 1.
    assertEquals(Arrays.asList("window.bbxUpdateEmDia&&bbxUpdateEmDia(1)"), fim());
    // Only two manifest fetches: the automatic check's and the manual one's.
    assertEquals(2, pedidos.size());
  }

  @Test public void baixaEAplicaSoOQueMudou() throws Exception {
    String html = "<html>nova</html>", png = "PNG nova";
    publica("bey-battles-x3.html", html);
    publica("img/nova.png", png);
    // Version 2 maps each file to [sha1, length]; audio/tema.ogg is listed but is never fetched
    // during the update.
    publica("versao.json", new JSONObject().put("version", 2).put("files", new JSONObject()
        .put("bey-battles-x3.html", new JSONArray().put(sha1(html)).put(html.length()))
        .put("img/nova.png", new JSONArray().put(sha1(png)).put(png.length()))
        .put("audio/tema.ogg", new JSONArray().put(sha1("outro")).put(5))).toString());   // sob demanda, nunca pedido
    // Every script of the update comes back in order, progress first and the ready call last.
    List<String> r = atualiza();
    assertEquals("window.bbxUpdateProg&&bbxUpdateProg(2,0,2,0,25)", r.get(0));
    assertEquals("window.bbxUpdateReady&&bbxUpdateReady(2)", r.get(r.size() - 1));
    assertFalse(pedidos.contains("audio/tema.ogg"));
    // The applied version is visible as soon as the update ends.
    assertEquals(2, chama("BBXApp", "version"));
    // state.json under filesDir/ota records each applied file's SHA-1.
    JSONObject st = new JSONObject(new String(Files.readAllBytes(new File(act.getFilesDir(), "ota/state.json").toPath())));
    assertEquals(sha1(png), st.getJSONObject("files").getString("img/nova.png"));
    // The asset host now serves the downloaded copies.
    assertEquals(html, texto(pede(HOST + "bey-battles-x3.html", null)));
    assertEquals(png, texto(pede(HOST + "img/nova.png", null)));
  }

  @Test public void arquivoQueNaoConfereOuFaltaNaoAplicaNada() throws Exception {
    publica("bey-battles-x3.html", "<html>nova</html>");
    publica("img/nova.png", "PNG nova");
    // The png matches but the html's listed hash does not, so nothing is applied, not even the
    // good png.
    publica("versao.json", new JSONObject().put("version", 2).put("files", new JSONObject()
        .put("img/nova.png", new JSONArray().put(sha1("PNG nova")).put(8))
        .put("bey-battles-x3.html", new JSONArray().put(sha1("outra coisa")).put(17))).toString());
    List<String> r = atualiza();
    // A hash mismatch ends with kind 'conferencia'; a listed file the server lacks ends with
    // 'arquivo'.
    assertEquals("window.bbxUpdateErro&&bbxUpdateErro(2,'conferencia')", r.get(r.size() - 1));
    assertEquals(1, chama("BBXApp", "version"));
    assertFalse(new File(act.getFilesDir(), "ota/img/nova.png").exists());
    assertFalse(texto(pede(HOST + "bey-battles-x3.html", null)).contains("nova"));
    new File(raiz, "bey-battles-x3.html").delete();   // listado mas ausente no servidor
    r = atualiza();
    assertEquals("window.bbxUpdateErro&&bbxUpdateErro(2,'arquivo')", r.get(r.size() - 1));
  }

  @Test public void erroDeServidorEDeRede() throws Exception {
    // A server without versao.json (404) gives 'servidor' with version 0; a port with nothing
    // listening gives 'rede'.
    assertEquals(Arrays.asList("window.bbxUpdateErro&&bbxUpdateErro(0,'servidor')"), atualiza());
    int porta;
    // Opening and closing a socket yields a port that is then unused.
    try (ServerSocket s = new ServerSocket(0)) { porta = s.getLocalPort(); }
    System.setProperty("bbx.update.url", "http://127.0.0.1:" + porta + "/");
    assertEquals(Arrays.asList("window.bbxUpdateErro&&bbxUpdateErro(0,'rede')"), atualiza());
  }

  @Test public void sobDemandaBaixaUmaVez() throws Exception {
    publica("audio/tema.ogg", "OggS tema\n");
    // The first asset-host request for this file fetches it from the update server and records its
    // SHA-1 in sob/sob.json.
    assertEquals("OggS tema\n", texto(pede(HOST + "audio/tema.ogg", null)));
    JSONObject sob = new JSONObject(new String(Files.readAllBytes(new File(act.getFilesDir(), "sob/sob.json").toPath())));
    assertEquals(sha1("OggS tema\n"), sob.getString("audio/tema.ogg"));
    // With the server stopped, the second request is served from the stored copy; only one fetch
    // was ever made.
    srv.stop(0);
    assertEquals("OggS tema\n", texto(pede(HOST + "audio/tema.ogg", null)));
    assertEquals(Arrays.asList("audio/tema.ogg"), pedidos);
  }
}
