/*
 * Tests the BBXCompra bridge against a BillingClient whose ForTest methods set its products, owned
 * purchases and next purchase result; the @Before resets it and adds two products. Results come
 * back to the page as bbxCompraProdutos, bbxCompraFeita, bbxCompraPendente or bbxCompraErro
 * scripts, which are read with js() after each call.
 */
package com.selneren.app;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ComprasTest extends AppTest {
  @Before public void loja() {
    BillingClient.resetForTest();
    // 4990000 micros is 4.99 in BRL; the formatted price is passed to the page as given.
    BillingClient.addProductForTest("moedas_100", "R$ 4,99", 4990000, "BRL", "oferta-1");
    BillingClient.addProductForTest("pacote.2", "R$ 9,99", 9990000, "BRL", "oferta-2");
  }

  @Test public void precosSoDosIdsValidos() throws Exception {
    // The list is split on commas with spaces trimmed; 'Invalido!' is dropped, so a single call
    // returns only two prices.
    chama("BBXCompra", "produtos", "moedas_100, pacote.2,Invalido!");
    List<String> r = js();
    assertEquals(1, r.size());
    JSONArray a = new JSONArray(args(r.get(0), "bbxCompraProdutos"));
    assertEquals(2, a.length());
    // The order of the array is not relied on, so the entry is picked by id.
    JSONObject p = a.getJSONObject(0).getString("id").equals("moedas_100") ? a.getJSONObject(0) : a.getJSONObject(1);
    assertEquals("R$ 4,99", p.getString("preco"));
    assertEquals(4990000, p.getLong("micros"));
    assertEquals("BRL", p.getString("moeda"));
    assertEquals(true, chama("BBXCompra", "pronto"));
  }

  @Test public void comprarTerminaComoALojaDiz() throws Exception {
    // With no next result set, the flow ends as cancelled, carrying code 1; an unknown product
    // gives 'indisponivel' with -1.
    chama("BBXCompra", "comprar", "moedas_100", "u1");
    assertEquals("window.bbxCompraErro&&bbxCompraErro(\"cancelou\",1)", ultimo());
    chama("BBXCompra", "comprar", "sumiu", "u1");
    assertEquals("window.bbxCompraErro&&bbxCompraErro(\"indisponivel\",-1)", ultimo());

    BillingClient.setNextFlowResultForTest(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
    // The account is reduced to letters and digits: 'bey-User 42!' arrives as 'beyUser42'.
    chama("BBXCompra", "comprar", "moedas_100", "bey-User 42!");
    JSONObject f = new JSONObject(args(ultimo(), "bbxCompraFeita"));
    assertEquals("moedas_100", f.getString("produto"));
    assertEquals("beyUser42", f.getString("conta"));
    assertFalse(f.getString("token").isEmpty());
    assertFalse(f.getString("pedido").isEmpty());

    // A pending purchase is reported only by its product id, not as done.
    BillingClient.setNextFlowResultForTest(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PENDING);
    chama("BBXCompra", "comprar", "pacote.2", "u1");
    assertEquals("window.bbxCompraPendente&&bbxCompraPendente(\"pacote.2\")", ultimo());
  }

  @Test public void reenviaOQueJaFoiComprado() throws Exception {
    // pendentes re-sends a purchase the store already holds as a bbxCompraFeita.
    BillingClient.addOwnedPurchaseForTest("pacote.2", "u9");
    chama("BBXCompra", "pendentes");
    assertEquals("pacote.2", new JSONObject(args(ultimo(), "bbxCompraFeita")).getString("produto"));

    // ITEM_ALREADY_OWNED ends in the owned purchase being delivered, with its own account u9, as
    // the last script.
    BillingClient.setNextFlowResultForTest(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, 0);
    chama("BBXCompra", "comprar", "pacote.2", "u9");
    List<String> r = js();
    assertEquals("u9", new JSONObject(args(r.get(r.size() - 1), "bbxCompraFeita")).getString("conta"));
  }

  String ultimo() {
    // Last script of the drained queue; throws if nothing was evaluated.
    List<String> r = js();
    return r.get(r.size() - 1);
  }
}
