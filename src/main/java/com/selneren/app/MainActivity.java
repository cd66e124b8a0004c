package com.selneren.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {

  private static final String HOST  = "appassets.androidplatform.net";
  private static final String GAME  = "https://" + HOST + "/bey-battles-x3.html";
  private static final String UPDATE_URL = "https://updates.example/jogo/";
  // The system property bbx.update.url, read at each use, points updates at another server.
  private static String updateUrl(){ return System.getProperty("bbx.update.url", UPDATE_URL); }
  private static final String BACK_JS =
    "(function(){"
    // chat aberto -> fecha
    +"var ch=document.getElementById('chat');"
    +"if(ch&&ch.classList.contains('on')){ch.classList.remove('on');return 'ok';}"
    // painel de som aberto -> fecha
    +"var sp=document.getElementById('snd-panel');"
    +"if(sp&&sp.classList.contains('on')){sp.classList.remove('on');return 'ok';}"
    // tela com botao voltar visivel -> clica o voltar
    +"var bs=[].slice.call(document.querySelectorAll('button')).filter("
    +"function(b){return b.offsetParent!==null&&/^\\s*\\u25C0/.test(b.textContent);});"
    +"if(bs.length){bs[0].click();return 'ok';}"
    // senao -> fluxo normal do pause menu (Escape); sem mudanca no pause menu -> 'exit'
    +"var pm=document.getElementById('pause-menu'),was=pm&&pm.classList.contains('on');"
    +"window.dispatchEvent(new KeyboardEvent('keydown',{code:'Escape',key:'Escape'}));"
    +"window.dispatchEvent(new KeyboardEvent('keyup',{code:'Escape',key:'Escape'}));"
    +"return (pm&&pm.classList.contains('on')!==was)?'ok':'exit';})()";

  private static final Map<String,String> MIME = new HashMap<>();
  static {
    MIME.put("html","text/html"); MIME.put("js","application/javascript");
    MIME.put("css","text/css");   MIME.put("json","application/json");
    MIME.put("ogg","audio/ogg");  MIME.put("png","image/png");
    MIME.put("jpg","image/jpeg"); MIME.put("woff2","font/woff2");
    MIME.put("webp","image/webp"); MIME.put("mp4","video/mp4");
    MIME.put("mp3","audio/mpeg");
  }

  private File otaDir;   // atualizacoes OTA
  private File sobDir;   // arquivos baixados sob demanda
  private WebView web;
  /**
   * Read by the JavaScript bridge thread and written by the update thread.
   */
  private volatile boolean updating = false;
  private final Object sobLock = new Object();   // serializa baixar-sob-demanda

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    otaDir = new File(getFilesDir(), "ota");
    sobDir = new File(getFilesDir(), "sob");

    // imersivo + tela sempre ligada
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      getWindow().getAttributes().layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    // From API 33 back gestures arrive through this dispatcher. Older versions use onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback(){
          public void onBackInvoked(){ voltar(); }});

    web = new WebView(this);
    web.setBackgroundColor(0xFF0B0B0F);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setTextZoom(100); // ignora "tamanho de fonte" grande do sistema

    web.addJavascriptInterface(new Bridge(), "BBXApp");
    web.addJavascriptInterface(new Nativo(), "BBXNativo");

    // Each optional bridge is registered only when ponte returns non-null.
    Object bbxAds = new Anuncios(this, web).ponte();
    if (bbxAds != null) web.addJavascriptInterface(bbxAds, "BBXAds");

    Object bbxCompra = new Compras(this, web).ponte();
    if (bbxCompra != null) web.addJavascriptInterface(bbxCompra, "BBXCompra");

    Object bbxLogin = new LoginGoogle(this, web).ponte();
    if (bbxLogin != null) web.addJavascriptInterface(bbxLogin, "BBXLogin");

    // videos: poster padrao vira uma imagem transparente 1x1 (zero asset)
    web.setWebChromeClient(new WebChromeClient(){
      @Override public Bitmap getDefaultVideoPoster(){
        return Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
      }
    });

    web.setWebViewClient(new WebViewClient(){
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req){
        Uri u = req.getUrl();
        // Pages on the asset host stay in the WebView and are served by shouldInterceptRequest.
        if (HOST.equals(u.getHost())) return false;
        // links externos -> navegador (nada abre in-app)
        String sc = u.getScheme()==null ? "" : u.getScheme().toLowerCase();
        if (sc.equals("https") || sc.equals("http")){
          // When no app handles the link, the exception is swallowed and the link does nothing.
          try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
          return true;
        }
        return true; // outros schemes (intent:, market:, tel:...) bloqueados
      }

      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req){
        Uri u = req.getUrl();
        // Returning null lets requests to other hosts load normally.
        if (!HOST.equals(u.getHost())) return null;
        return serve(u.getPath(), req.getRequestHeaders());
      }
    });

    setContentView(web);
    hideBars();
    // A restored state keeps its URL. The game page is loaded only when nothing was restored.
    if (b != null) web.restoreState(b);
    if (web.getUrl() == null) web.loadUrl(GAME);
    // checa atualizacao em background 2,5s apos abrir
    web.postDelayed(new Runnable(){ public void run(){ checkUpdate(); }}, 2500);
  }

  // ---- entrega de arquivo: OTA no disco > assets do apk > sob demanda do servidor ----
  private WebResourceResponse serve(String path, Map<String,String> reqHeaders){
    if (path == null) path = "/";
    if (path.startsWith("/")) path = path.substring(1);
    if (path.isEmpty()) path = "bey-battles-x3.html";
    // Rejects any path containing ".." before it is joined to otaDir or used as an asset name.
    if (path.contains("..")) return notFound();

    // Takes the text after the last dot, e.g. "a/b.tar.MP3" gives "mp3". With no dot, ext is ""
    // and the MIME type falls back to octet-stream.
    String ext = path.contains(".") ? path.substring(path.lastIndexOf('.')+1).toLowerCase() : "";
    String mime = MIME.containsKey(ext) ? MIME.get(ext) : "application/octet-stream";

    try {
      InputStream in; long size = -1;
      File disk = new File(otaDir, path);                              // 1) OTA no disco
      // OTA files count only while the OTA version is not older than the apk's bundled version, so
      // a newer apk installed over an old update serves its own files.
      if (disk.isFile() && otaState().optInt("version", 0) >= versaoApk()){
        in = new FileInputStream(disk); size = disk.length(); }
      else {
        try { in = getAssets().open(path); }                           // 2) assets embutidos
        catch (FileNotFoundException e){                               // 3) sob demanda
          // Only paths listed under "sob" in ota_base.json go to the server. Any other missing
          // asset rethrows and becomes a 404.
          if (!foraDoApk(path)) throw e;
          File sob = sobDemanda(path); in = new FileInputStream(sob); size = sob.length();
        }
      }

      Map<String,String> h = new HashMap<>();
      h.put("Access-Control-Allow-Origin", "*");
      h.put("Cache-Control", "no-cache");

      // Range -> 206 (audio/video pulam pra qualquer ponto)
      String range = reqHeaders == null ? null : reqHeaders.get("Range");
      if (range != null && range.startsWith("bytes=")
          && ("ogg".equals(ext)||"mp3".equals(ext)||"mp4".equals(ext))){
        // A ranged media response loads the whole file into memory.
        byte[] all = readAll(in);
        String[] p = range.substring(6).split("-");
        // Example: "bytes=100-" on a 1000-byte file gives 100-999/1000 with 900 bytes. An end past
        // the file is clamped. A start past the end restarts at 0.
        int ini = p.length>0 && !p[0].trim().isEmpty() ? Integer.parseInt(p[0].trim()) : 0;
        int fim = p.length>1 && !p[1].trim().isEmpty() ? Integer.parseInt(p[1].trim())
                                                       : all.length-1;
        fim = Math.min(fim, all.length-1); if (ini > fim) ini = 0;
        h.put("Content-Range", "bytes "+ini+"-"+fim+"/"+all.length);
        h.put("Accept-Ranges", "bytes");
        return new WebResourceResponse(mime, null, 206, "Partial Content", h,
          new ByteArrayInputStream(all, ini, fim-ini+1));
      }
      // Only disk files have a known length. Assets keep size -1 and go out without
      // Content-Length.
      if (size >= 0) h.put("Content-Length", String.valueOf(size));
      String charset = (mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json"))
                       ? "utf-8" : null;
      return new WebResourceResponse(mime, charset, 200, "OK", h, in);
    } catch (Exception e){
      // Any failure, including a non-numeric Range, is answered with 404.
      return notFound();
    }
  }

  private WebResourceResponse notFound(){
    return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
      new HashMap<String,String>(), new ByteArrayInputStream(new byte[0]));
  }
  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] b = new byte[65536]; int n;
    while ((n = in.read(b)) > 0) bo.write(b, 0, n);
    in.close();
    return bo.toByteArray();
  }

  // ===== sob demanda: vinculo (path->sha1 no sob/sob.json) e download do servidor =====
  private JSONObject sobState(){
    try {
      return readJson(new FileInputStream(new File(sobDir, "sob.json")));
    } catch (Exception ignored){ return new JSONObject(); }
  }

  private int versaoApk = -1;   // cache de ota_base.json "version" (o apk nao muda com o app rodando)
  private int versaoApk(){
    if (versaoApk < 0) versaoApk = baseManifest().optInt("version", 0);
    return versaoApk;
  }

  private JSONObject foraApk;   // cache de ota_base.json "sob" (caminhos que NAO estao no apk)
  private boolean foraDoApk(String p){
    // Loaded once per activity, because the manifest inside the apk does not change at runtime.
    if (foraApk == null){
      JSONObject b = baseManifest().optJSONObject("sob");
      foraApk = b == null ? new JSONObject() : b;
    }
    return foraApk.has(p);
  }

  // Garante o arquivo no cache sob/ (baixando do servidor se preciso); caminho relativo conferido.
  private File sobDemanda(String p) throws Exception {
    if (!relSeguro(p)) throw new FileNotFoundException(p);
    File dst = new File(sobDir, p);
    if (dst.isFile()) return dst;

    synchronized (sobLock){
      // Checked again under the lock. Concurrent Range requests for one file wait here, and only
      // the first downloads it.
      if (dst.isFile()) return dst;       // Range: so o primeiro baixa, resto acerta no cache
      HttpURLConnection c = (HttpURLConnection) new URL(updateUrl()+Uri.encode(p, "/")).openConnection();
      // A 3xx response is not followed. It fails the 200 check and surfaces as a 404.
      c.setInstanceFollowRedirects(false);   // sem redirect: so 200 direto conta
      c.setConnectTimeout(8000); c.setReadTimeout(30000);
      if (c.getResponseCode() != 200){ c.disconnect(); throw new FileNotFoundException(p); }

      File tmp = new File(sobDir, ".tmp");
      sobDir.mkdirs();
      InputStream in = c.getInputStream();
      FileOutputStream fos = new FileOutputStream(tmp);
      byte[] b = new byte[65536]; int n;
      try { while ((n = in.read(b)) > 0) fos.write(b, 0, n); }
      finally { fos.close(); in.close(); c.disconnect(); }

      dst.getParentFile().mkdirs();
      // dst only appears after the full body has been written to tmp, so the fast-path isFile
      // check never returns a half-written file.
      if (!tmp.renameTo(dst)) throw new FileNotFoundException(p);

      JSONObject s = sobState();
      // Records the sha1 so checkUpdate can compare against it without downloading again.
      s.put(p, sha1(dst));
      FileOutputStream o = new FileOutputStream(new File(sobDir, "sob.json"));
      o.write(s.toString().getBytes("UTF-8")); o.close();
      return dst;
    }
  }

  private JSONObject readJson(InputStream in) throws Exception {
    return new JSONObject(new String(readAll(in), "UTF-8"));
  }
  private JSONObject baseManifest(){
    try { return readJson(getAssets().open("ota_base.json")); }
    catch (Exception e){ return new JSONObject(); }
  }
  private JSONObject otaState(){
    try { return readJson(new FileInputStream(new File(otaDir, "state.json"))); }
    catch (Exception e){ return new JSONObject(); }
  }

  private int currentVersion(){
    int bv = versaoApk();
    int lv = otaState().optInt("version", 0);
    // The higher of the apk and OTA versions wins, so an installed apk newer than the last OTA is
    // not reported as older.
    return Math.max(bv, lv);
  }

  private static boolean relSeguro(String p){
    // Rejects empty, absolute, backslash and scheme-like paths.
    if (p == null || p.isEmpty() || p.startsWith("/") || p.contains("\\") || p.contains(":")) return false;
    String q = "/"+p+"/";
    // Wrapping in slashes also catches leading and trailing segments, e.g. "./a" becomes "/./a/".
    return !(q.contains("/../") || q.contains("/./"));
  }

  private static String sha1(File f) throws Exception {
    MessageDigest m = MessageDigest.getInstance("SHA-1");
    InputStream in = new FileInputStream(f);
    byte[] b = new byte[65536]; int n;
    while ((n = in.read(b)) > 0) m.update(b, 0, n);
    in.close();
    StringBuilder sb = new StringBuilder();
    // Produces 40 lowercase hex characters, the form compared against the manifests.
    for (byte x : m.digest()) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  // ---- checagem/download de atualizacao (delta por sha1, swap atomico) ----
  private void jsUpd(final String call){   // chama funcao JS guardada: window.X&&X(...)
    runOnUiThread(new Runnable(){ public void run(){
      // call must contain "(". The text before it is the function name checked on window, so a
      // missing handler is a no-op.
      String fn = call.substring(0, call.indexOf('('));
      web.evaluateJavascript("window."+fn+"&&"+call, null);
    }});
  }

  private void checkUpdate(){ checkUpdate(false); }
  private void checkUpdate(final boolean manual){
    // All callers run on the UI thread, so the check and the set happen in sequence. The flag is
    // cleared in finally on every exit path, including the early returns.
    if (updating) return;
    updating = true;
    new Thread(new Runnable(){ public void run(){
      // Errors raised before the manifest is read report version 0.
      int rv = 0;   // versao remota (0 ate ler o manifesto)
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(updateUrl()+"versao.json").openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(15000);
        if (c.getResponseCode() != 200){ jsUpd("bbxUpdateErro(0,'servidor')"); return; }
        JSONObject remote = readJson(c.getInputStream());
        rv = remote.optInt("version", 0);
        // Only a manual check tells the page it is already up to date.
        if (rv <= currentVersion()){ if (manual) jsUpd("bbxUpdateEmDia("+currentVersion()+")"); return; }

        JSONObject base = baseManifest(); JSONObject rfiles = remote.getJSONObject("files");
        JSONObject bfiles = base.optJSONObject("files");
        JSONObject ota = otaState();
        // sha1 efetivo: ota > apk > sob.json (sem redownload do que ja foi vinculado)
        JSONObject bsob = base.optJSONObject("sob");
        JSONObject sobS;
        // Reads sob.json under the same lock sobDemanda holds while rewriting it.
        synchronized(sobLock){ sobS = sobState(); }
        JSONObject effect = ota.optJSONObject("files"); if (effect == null) effect = new JSONObject();

        List<String> downloads = new ArrayList<String>(); long total = 0;
        Iterator<String> it = rfiles.keys();
        while (it.hasNext()){
          // Each entry in files is an array of [sha1, size in bytes].
          String p = it.next(); String rsha = rfiles.getJSONArray(p).getString(0);
          if (!relSeguro(p)) continue;                     // manifesto malformado nao derruba o swap
          String efetivo = effect.optString(p, null);
          // Order for the current sha1 is OTA state, then the apk manifest, then sob.json. A file
          // listed as on-demand but never fetched is skipped, so it is only downloaded when the
          // page requests it.
          if (efetivo == null && bfiles != null && bfiles.has(p))
            efetivo = bfiles.getJSONArray(p).getString(0);
          // ja baixado sob demanda: compara com o sha1 vinculado em sob/sob.json;
          // listado como sob demanda mas ainda nao baixado: fica pra quando for pedido
          if (efetivo == null && sobS.has(p)) efetivo = sobS.optString(p, null);
          else if (efetivo == null && bsob != null && bsob.has(p)) continue;   // nao busca no servidor
          if (rsha.equals(efetivo)) continue;
          // The size is optional. A missing or negative size adds 0 to the total.
          downloads.add(p); total += Math.max(0, rfiles.getJSONArray(p).optLong(1, 0));
        }

        final int files = downloads.size();
        long done = 0; long lastUi = 0;
        File tmpDir = new File(otaDir, ".tmp"); tmpDir.mkdirs();
        Map<String,File> ready = new HashMap<String,File>();               // fase 1: baixa tudo
        jsUpd("bbxUpdateProg("+rv+",0,"+files+",0,"+total+")");
        for (int i = 0; i < files; i++){
          String p = downloads.get(i); String rsha = rfiles.getJSONArray(p).getString(0);
          // Flattens the path into a single name in .tmp, prefixed by its index so that no two
          // paths share one, e.g. "img/a.png" at index 0 becomes "0_img_a.png".
          File tmp = new File(tmpDir, i+"_"+p.replace('/','_'));
          String erro = "arquivo";
          boolean okFile = false;
          for (int tent = 0; tent < 2 && !okFile; tent++){
            HttpURLConnection fc = (HttpURLConnection) new URL(updateUrl()+Uri.encode(p, "/")).openConnection();
            fc.setInstanceFollowRedirects(false);
            fc.setConnectTimeout(8000); fc.setReadTimeout(30000);
            if (fc.getResponseCode() != 200){ erro="arquivo"; fc.disconnect(); continue; }
            InputStream in = fc.getInputStream();
            FileOutputStream fos = new FileOutputStream(tmp);
            byte[] b = new byte[65536]; int n;
            // Each retry counts from the last confirmed total, so a failed attempt does not
            // inflate the progress bar.
            long feito = done;   // cada tentativa recomeca do total ja confirmado
            try {
              while ((n = in.read(b)) > 0){
                fos.write(b, 0, n); feito += n;
                long now = System.currentTimeMillis();
                // Limits progress calls to the UI to one every 300 ms.
                if (now - lastUi > 300){ lastUi = now; jsUpd("bbxUpdateProg("+rv+","+i+","+files+","+feito+","+total+")"); }
              }
            } finally { fos.close(); in.close(); fc.disconnect(); }
            if (rsha.equals(sha1(tmp))){ done = feito; okFile = true; }
            else erro = "conferencia";
          }
          // Returning here, before phase 2, means no file in otaDir is replaced when any download
          // fails or does not match its sha1.
          if (!okFile){ jsUpd("bbxUpdateErro("+rv+",'"+erro+"')"); return; }   // aborta: nao aplica nada
          ready.put(p, tmp);
        }
        // fase 2: aplica (rename atomico), confirma state
        for (Map.Entry<String,File> e : ready.entrySet()){
          File dst = new File(otaDir, e.getKey());
          // Skips any path whose canonical form falls outside otaDir, so a symlink or an odd name
          // in the manifest cannot write elsewhere. The skipped file is left in .tmp and its sha1
          // is not recorded.
          if (!dst.getCanonicalPath().startsWith(otaDir.getCanonicalPath()+File.separator)) continue; // escape
          dst.getParentFile().mkdirs();
          // Deletes the old file first, because renameTo can fail when the destination exists.
          if (dst.exists()) dst.delete();
          if (!e.getValue().renameTo(dst)){ jsUpd("bbxUpdateErro("+rv+",'disco')"); return; }
          effect.put(e.getKey(), rfiles.getJSONArray(e.getKey()).getString(0));
        }
        // state.json is written only after every rename has succeeded. Until then currentVersion
        // keeps reporting the old number.
        JSONObject state = new JSONObject(); state.put("version", rv); state.put("files", effect);
        FileOutputStream so = new FileOutputStream(new File(otaDir, "state.json"));
        so.write(state.toString().getBytes("UTF-8")); so.close();
        jsUpd("bbxUpdateReady("+rv+")");
      } catch (java.io.IOException e){
        jsUpd("bbxUpdateErro("+rv+",'rede')");
      } catch (Exception e){
        jsUpd("bbxUpdateErro("+rv+",'erro')");
      } finally { updating = false; }
    }}).start();
  }

  // dispara o share sheet; imagem via FileProvider (so URI), texto via EXTRA_TEXT.
  // png em base64 (dataURL ou puro) salvo ATOMICAMENTE (tmp+rename) na pasta de compartilhar;
  // qualquer falha -> null (compartilhamento cai no texto sem imagem).
  private static final int MAX_BASE64 = 40 * 1024 * 1024;   // ~30MB de png: bomba de OOM fora
  /**
   * Concurrent shares would otherwise write the same tmp file at the same time.
   */
  private final Object shareLock = new Object();
  private Uri savePng(String blob){
    // The length is checked before decoding, so an oversized string is never expanded into memory.
    if (blob.length() > MAX_BASE64) return null;     // antes do decode: evita OOM -> crash
    try {
      int c = blob.indexOf(',');
      String b64 = blob.startsWith("data:") && c > 0 ? blob.substring(c+1) : blob;
      byte[] png = Base64.decode(b64, Base64.DEFAULT);
      // Requires at least 8 bytes and checks only the first four bytes of the PNG signature.
      if (png.length < 8 || (png[0]&0xff) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G')
        return null;
      synchronized (shareLock) {
        File d = CompartilharProvider.pasta(this);
        if (!d.isDirectory() && !d.mkdirs()) return null;
        // tmp + rename ATOMICO: share anterior ainda aberto le o arquivo inteiro (sem rasgado)
        File tmp = new File(d, ".resultado.tmp");
        File out = new File(d, "resultado.png");
        FileOutputStream fos = new FileOutputStream(tmp);
        try { fos.write(png); } finally { fos.close(); }
        if (!tmp.renameTo(out)) {
          out.delete();                              // rename falhou: apaga o destino e tenta de novo
          if (!tmp.renameTo(out)) return null;       // cai no texto
        }
      }
      // The file name is fixed, so each share overwrites the previous image.
      return CompartilharProvider.uriPara(this, "resultado.png");
    } catch (Exception e){ return null; }
  }

  private void openShare(Uri img, String text){
    if (img == null && text.isEmpty()) return;       // nada a compartilhar
    Intent i = new Intent(Intent.ACTION_SEND);
    if (img != null){
      i.setType("image/png");
      i.putExtra(Intent.EXTRA_STREAM, img);
      i.setClipData(new ClipData("resultado.png",
          new String[]{"image/png"}, new ClipData.Item(img)));
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      i.setType("text/plain");
    }
    if (!text.isEmpty()) i.putExtra(Intent.EXTRA_TEXT, text);
    Intent chooser = Intent.createChooser(i, null);
    // The read grant is set on both the inner intent and the chooser so the chosen app can open
    // the URI.
    if (img != null) chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try { startActivity(chooser); } catch (Exception ignored) {}
  }

  // ---- imersivo: esconde as barras; reaplica ao recuperar o foco ----
  private void hideBars(){
    View d = getWindow().getDecorView();
    d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }
  @Override public void onWindowFocusChanged(boolean f){ super.onWindowFocusChanged(f); if (f) hideBars(); }

  // ---- botao voltar == botao Voltar do jogo (mesma hierarquia do pause menu) ----
  @Override public void onBackPressed(){ voltar(); }
  private void voltar(){
    if (web == null) return;
    web.evaluateJavascript(BACK_JS, new ValueCallback<String>(){
      public void onReceiveValue(String r){
        // sem tela aberta -> app em 2o plano (nunca fecha por engano; volta instantanea)
        if (r != null && r.contains("exit")) moveTaskToBack(true);
      }
    });
  }

  // lifecycle: muta e pausa o webview; ao voltar, retoma
  @Override protected void onPause(){ web.evaluateJavascript("window.BXSnd&&BXSnd.setMuted(true)", null); web.onPause(); web.pauseTimers(); super.onPause(); }
  @Override protected void onResume(){ super.onResume(); web.resumeTimers(); web.onResume();
    // reaplica o mute salvo pelo jogador (bbx-mute)
    web.evaluateJavascript("(function(){var m=false;try{m=JSON.parse(localStorage.getItem('bbx-mute'))===true;}catch(e){}window.BXSnd&&BXSnd.setMuted(m);})()", null);
    hideBars(); }
  @Override protected void onSaveInstanceState(Bundle b){ super.onSaveInstanceState(b); web.saveState(b); }
  @Override protected void onDestroy(){ web.destroy(); super.onDestroy(); }

  // ---- ponte web->nativo (namespace pequeno; jogo nao roda codigo arbitrario) ----
  private class Bridge {
    @JavascriptInterface public void checkUpdate(){
      runOnUiThread(new Runnable(){public void run(){ MainActivity.this.checkUpdate(false); }});
    }
    @JavascriptInterface public void atualizar(){
      runOnUiThread(new Runnable(){public void run(){ MainActivity.this.checkUpdate(true); }});
    }
    @JavascriptInterface public boolean atualizando(){ return updating; }
    @JavascriptInterface public int  version()    { return currentVersion(); }
    // ponte burra chave->valor: o engine decide o QUE salvar e com qual chave. Whitelist:
    // so prefixo bbx-; valor <=300000 chars.
    static final String PREFS = "bbx_local";
    @JavascriptInterface public void guardar(String k, String v){
      // Keys must be "bbx-" plus 1 to 60 letters, digits, "_" or "-". Anything else is ignored
      // silently.
      if (k == null || !k.matches("bbx-[A-Za-z0-9_-]{1,60}")) return;
      android.content.SharedPreferences.Editor e =
        getSharedPreferences(PREFS, MODE_PRIVATE).edit();
      // A null value deletes the key. An oversized value is ignored and the stored value is kept.
      if (v == null) e.remove(k);
      else { if (v.length() > 300000) return; e.putString(k, v); }
      // commit writes synchronously, so the value is on disk before guardar returns.
      e.commit();
    }
    @JavascriptInterface public String ler(String k){
      if (k == null) return null;
      return getSharedPreferences(PREFS, MODE_PRIVATE).getString(k, null);
    }
    // lista das chaves guardadas (array JSON)
    @JavascriptInterface public String chaves(){
      return new org.json.JSONArray(
        getSharedPreferences(PREFS, MODE_PRIVATE).getAll().keySet()).toString();
    }
  }

  private class Nativo {
    @JavascriptInterface public String versao(){ return "1"; }
    // share sheet do Android: base64 vira URI (FileProvider interno);
    // texto vai via EXTRA_TEXT; o usuario escolhe o destino.
    @JavascriptInterface public void compartilhar(final String png, String texto){
      final String t = texto == null ? "" : texto;
      // savePng runs on the JavaScript bridge thread. Only the intent is started on the UI thread.
      final Uri img = png == null || png.trim().isEmpty() ? null : savePng(png.trim());
      runOnUiThread(new Runnable(){public void run(){ openShare(img, t); }});
    }
  }
}
