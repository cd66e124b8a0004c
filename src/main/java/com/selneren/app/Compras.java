package com.selneren.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compra de produtos avulsos via Google Play Billing, chamada pelo JS do WebView.
 *
 * - conectamos antes de consultar/comprar e reconectamos se a conexão não estiver pronta;
 * - preços, compras feitas, pendentes e erros voltam ao JS por bbxCompraProdutos,
 *   bbxCompraFeita, bbxCompraPendente e bbxCompraErro.
 */
final class Compras implements PurchasesUpdatedListener {
    private final Activity act;
    private final WebView web;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Created lazily in conecta. Its listener is this object, so launchBillingFlow results arrive
     * in onPurchasesUpdated.
     */
    private BillingClient bc;
    // SKU -> detalhes (incluem a oferta e o preço em micros/moeda)
    private final Map<String, ProductDetails> det = new HashMap<>();
    /**
     * Volatile because the bridge thread reads it in pronto().
     */
    private volatile boolean pronto; // conexão de billing pronta

    Compras(Activity act, WebView web) { this.act = act; this.web = web; }
    Object ponte() { return new Ponte(); }

    final class Ponte {
        /** Consulta à Play os preços locais. */
        @JavascriptInterface public void produtos(final String ids) {
            ui.post(new Runnable() { @Override public void run() { consulta(ids, null, null); } });
        }
        /** Consulta e abre a tela de compra nativa do Google Play. */
        @JavascriptInterface public void comprar(final String id, final String beyUserId) {
            ui.post(new Runnable() { @Override public void run() { compra(id, beyUserId); } });
        }
        /** Reenvia ao JS as compras existentes na Play. */
        @JavascriptInterface public void pendentes() {
            ui.post(new Runnable() { @Override public void run() { reenvia(); } });
        }
        @JavascriptInterface public boolean pronto() { return pronto; }
    }

    /** Garante conexão pronta e então executa o runnable (na thread da UI após conectar). */
    private void conecta(final Runnable depois) {
        if (bc == null) {
            bc = BillingClient.newBuilder(act).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        }
        // Already connected: depois runs right away on the calling thread.
        if (bc.isReady()) { depois.run(); return; }
        bc.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult br) {
                pronto = br.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // On failure depois is dropped and JS gets bbxCompraErro("conexao", code).
                if (pronto) ui.post(depois); else erro("conexao", br.getResponseCode());
            }
            // isReady is then false, so the next conecta starts a new connection.
            @Override public void onBillingServiceDisconnected() { pronto = false; }
        });
    }

    private void consulta(final String ids, final String compraId, final String beyUserId) {
        conecta(new Runnable() { @Override public void run() {
            ArrayList<QueryProductDetailsParams.Product> lista = new ArrayList<>();
            // ids is comma-separated, e.g. " a_1, b.2" becomes two products after trimming.
            String[] partes = String.valueOf(ids).split(",");
            for (String s : partes) {
                s = s.trim();
                // Só ids com formato válido de produto
                if (s.matches("[a-z0-9_.]{1,60}")) lista.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(s).setProductType(BillingClient.ProductType.INAPP).build());
            }
            // With no valid id there is no query and JS is not told, even when a purchase was
            // requested.
            if (lista.isEmpty()) return;
            bc.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(lista).build(),
                new ProductDetailsResponseListener() { @Override
                public void onProductDetailsResponse(BillingResult br, QueryProductDetailsResult r) {
                    if (br.getResponseCode() != BillingClient.BillingResponseCode.OK || r == null) {
                        erro("produtos", br.getResponseCode());
                        return;
                    }
                    // Monta a lista de preços locais para o JS
                    final JSONArray arr = new JSONArray();
                    for (ProductDetails pd : r.getProductDetailsList()) {
                        // All returned details are cached, but only products with a one-time offer
                        // go into the price list.
                        det.put(pd.getProductId(), pd);
                        ProductDetails.OneTimePurchaseOfferDetails off = pd.getOneTimePurchaseOfferDetails();
                        if (off == null) continue;
                        try {
                            arr.put(new JSONObject()
                                .put("id", pd.getProductId())
                                .put("preco", off.getFormattedPrice())
                                .put("micros", off.getPriceAmountMicros())
                                .put("moeda", off.getPriceCurrencyCode()));
                        } catch (Exception ignore) {}
                    }
                    // Runs on the UI thread so det reads and abre happen there.
                    ui.post(new Runnable() { @Override public void run() {
                        js("bbxCompraProdutos", arr.toString());
                        // consulta-e-compra (não havia detalhes em cache)
                        if (compraId != null) {
                            // Product missing from the Play result: error "indisponivel" with code
                            // -1.
                            if (det.containsKey(compraId)) abre(compraId, beyUserId);
                            else erro("indisponivel", -1);
                        }
                    } });
                } });
        } });
    }

    /** Abre a compra (já com conexão); se faltar o produto, consulta e abre. */
    private void compra(String id, String beyUserId) {
        // Cached details and a ready connection open the flow at once; otherwise only this id is
        // queried before opening.
        if (det.containsKey(id) && bc != null && bc.isReady()) abre(id, beyUserId);
        else consulta(id, id, beyUserId);
    }

    /** Tela de compra nativa da Play com o obfuscatedAccountId da conta do usuário. */
    private void abre(String id, String beyUserId) {
        ProductDetails pd = det.get(id);
        if (pd == null) { erro("indisponivel", -1); return; }
        BillingFlowParams.ProductDetailsParams.Builder prod = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(pd);
        ProductDetails.OneTimePurchaseOfferDetails off = pd.getOneTimePurchaseOfferDetails();
        if (off != null && off.getOfferToken() != null) prod.setOfferToken(off.getOfferToken());
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(prod.build()));
        // Conta do usuário, só com caracteres alfanuméricos e até 64 deles
        String uid = (beyUserId == null ? "" : beyUserId).replaceAll("[^0-9A-Za-z]", "");
        if (!uid.isEmpty() && uid.length() <= 64) params.setObfuscatedAccountId(uid);
        BillingResult r = bc.launchBillingFlow(act, params.build());
        // Only a failed launch is reported here; the purchase outcome arrives in
        // onPurchasesUpdated.
        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) erro("abrir", r.getResponseCode());
    }

    @Override
    public void onPurchasesUpdated(BillingResult br, List<Purchase> compras) {
        int cod = br.getResponseCode();
        // OK with a null list does nothing.
        if (cod == BillingClient.BillingResponseCode.OK && compras != null) {
            for (Purchase c : compras) envia(c);
        } else if (cod == BillingClient.BillingResponseCode.USER_CANCELED) {
            erro("cancelou", cod);
        } else if (cod == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned: all one-time purchases are sent again so JS can deliver the item.
            reenvia(); // já possuía; a query traz tudo para o JS
        } else {
            erro("compra", cod);
        }
    }

    /** Repassa uma compra ao JS (bbxCompraPendente ou bbxCompraFeita); a compra não é
     *  acusada nem consumida aqui. */
    private void envia(Purchase c) {
        try {
            // Only the first product of the purchase is reported.
            String produto = c.getProducts().isEmpty() ? "" : c.getProducts().get(0);
            if (c.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // avisa para a UI mostrar a espera; entrega vem depois
                js("bbxCompraPendente", JSONObject.quote(produto));
                return;
            }
            // Any state other than pending or purchased is skipped without notice.
            if (c.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
            AccountIdentifiers ai = c.getAccountIdentifiers();
            // conta is "" when abre set no account id.
            String bey = ai != null && ai.getObfuscatedAccountId() != null ? ai.getObfuscatedAccountId() : "";
            js("bbxCompraFeita", new JSONObject()
                .put("produto", produto)
                .put("token", c.getPurchaseToken())
                .put("pedido", c.getOrderId() == null ? "" : c.getOrderId())
                .put("conta", bey)
                .toString());
        } catch (Exception ignore) {}
    }

    /** queryPurchasesAsync: repassa ao JS as compras de produtos avulsos da Play. */
    private void reenvia() {
        conecta(new Runnable() { @Override public void run() {
            bc.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() { @Override
                public void onQueryPurchasesResponse(BillingResult br, List<Purchase> compras) {
                    // Query failures are not reported to JS.
                    if (br.getResponseCode() != BillingClient.BillingResponseCode.OK || compras == null) return;
                    for (Purchase c : compras) envia(c);
                } });
        } });
    }

    /**
     * Two JS arguments: the quoted error type and the numeric code.
     */
    private void erro(String tipo, int code) { js("bbxCompraErro", JSONObject.quote(tipo) + "," + code); }
    private void js(final String fn, final String args) {
        ui.post(new Runnable() { @Override public void run() {
            // The window check makes the call a no-op when the page lacks the function; args must
            // already be valid JS.
            web.evaluateJavascript("window." + fn + "&&" + fn + "(" + args + ")", null);
        } });
    }
}
