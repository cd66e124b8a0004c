/*
 * Checks through the BBXAds bridge that nothing is ready before inicia, and that the age given to
 * inicia sets the consent request's under-age flag, the ad content rating and the child-directed
 * tag. It also checks that mostrar always reports its end to the page through bbxAdFim, with false
 * when nothing was loaded.
 */
package com.selneren.app;

import static org.junit.Assert.*;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;

import org.junit.Test;

public class AnunciosTest extends AppTest {
  @Test public void consentimentoAntesDosAnunciosEClassificacaoPorIdade() throws Exception {
    assertEquals(false, chama("BBXAds", "pronto", "intersticial"));
    chama("BBXAds", "inicia", 15);
    // js() runs the queued main-thread tasks, letting consent and ad loading finish before the
    // checks.
    js();
    // Age 15 marks the consent request as under the age of consent and gives rating PG.
    assertTrue(UserMessagingPlatform.lastRequestParameters().isTagForUnderAgeOfConsent());
    assertEquals(true, chama("BBXAds", "pronto", "intersticial"));
    assertEquals(true, chama("BBXAds", "pronto", "premiado"));
    assertEquals("PG", MobileAds.getRequestConfiguration().getMaxAdContentRating());

    // depois do primeiro inicia so a classificacao muda
    Object[][] casos = {{12, "G", 1}, {13, "PG", 0}, {17, "PG", 0}, {18, "T", 0}};
    // Each row holds an age, the expected rating and the expected child-directed tag: 12 gives G
    // with tag 1, 13 to 17 give PG, and 18 gives T, all with tag 0.
    for (Object[] c : casos) {
      chama("BBXAds", "inicia", c[0]);
      js();
      RequestConfiguration rc = MobileAds.getRequestConfiguration();
      assertEquals("idade " + c[0], c[1], rc.getMaxAdContentRating());
      assertEquals(c[2], rc.getTagForChildDirectedTreatment());
    }
    // The ad request's own under-age tag stays 0, while the consent parameters keep the flag from
    // the first inicia at 15.
    assertEquals(0, MobileAds.getRequestConfiguration().getTagForUnderAgeOfConsent());
    assertTrue(UserMessagingPlatform.lastRequestParameters().isTagForUnderAgeOfConsent());
    assertEquals(false, chama("BBXAds", "teste"));
  }

  @Test public void mostraEAvisaOFim() throws Exception {
    chama("BBXAds", "mostrar", "premiado");   // nada carregado ainda
    // Even with nothing loaded, the end is reported at once, with false.
    assertEquals(Arrays.asList("window.bbxAdFim&&bbxAdFim('premiado',false)"), js());
    chama("BBXAds", "inicia", 20);
    js();
    // After inicia(20) both kinds are loaded, so showing one reports true.
    chama("BBXAds", "mostrar", "intersticial");
    assertEquals(Arrays.asList("window.bbxAdFim&&bbxAdFim('intersticial',true)"), js());
    chama("BBXAds", "mostrar", "premiado");
    assertEquals(Arrays.asList("window.bbxAdFim&&bbxAdFim('premiado',true)"), js());
    assertEquals(true, chama("BBXAds", "pronto", "premiado"));   // o proximo ja foi carregado
  }
}
