/*
 * Shows AdMob interstitial and rewarded ads for page JavaScript in a WebView, and reports each
 * outcome back through the page function bbxAdFim. Control starts when the page calls inicia with
 * the user's age. The first call runs the UMP consent flow, which leads to one SDK initialization
 * that applies age-based request settings and preloads one ad of each kind. A show takes the
 * preloaded ad out of its slot, and the slot is refilled when the ad closes or fails; failed loads
 * retry after 90 seconds. Bridge calls other than pronto and teste are posted to the main looper.
 */
package com.selneren.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Anúncios do WebView via AdMob:
 *  - intersticial;
 *  - premiado: o JS é avisado se a recompensa foi ganha.
 * O fim de cada anúncio é avisado ao JS por bbxAdFim(tipo, ok).
 */
final class Anuncios {
    private final Activity act;
    private final WebView web;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Volatile because pronto reads it from the JavaScript bridge thread while other code sets and
     * clears it; null means no interstitial is ready.
     */
    private volatile InterstitialAd inter; // pré-carregado
    /**
     * carregandoI stops a second interstitial load while one is in flight; mostrando blocks any
     * new show, of either kind, until the current full-screen ad closes or fails.
     */
    private boolean carregandoI, mostrando;
    private volatile RewardedAd premiado;  // pré-carregado
    private boolean carregandoP;
    /**
     * Stays 0 until inicia runs, and 0 falls in the under-13 bracket of aplicaIdade.
     */
    private int idade = 0; // anos, recebidos do JS para a configuração do AdMob
    /**
     * consentiu makes the consent request run at most once; iniciou makes comeca initialize the
     * SDK at most once and tells inicia whether only the age settings need refreshing.
     */
    private boolean consentiu, iniciou;

    Anuncios(Activity act, WebView web) { this.act = act; this.web = web; }

    Object ponte() { return new Ponte(); }

    /**
     * Methods the page calls through the JavaScript bridge; they are not called on the UI thread,
     * which is why inicia and mostrar post their work to ui.
     */
    final class Ponte {
        /** Idade do usuário, recebida do JS; na primeira vez inicia o consentimento. */
        @JavascriptInterface public void inicia(final int anos) { ui.post(new Runnable() {
            @Override public void run() {
                idade = anos;
                // If inicia comes again while consent is still pending, consentimento returns at
                // once, and the newest age is applied later when comeca runs.
                if (iniciou) aplicaIdade(); else consentimento();
            } }); }
        @JavascriptInterface public boolean pronto(String tipo) {
            // Any tipo other than "premiado" is treated as the interstitial.
            return "premiado".equals(tipo) ? premiado != null : inter != null; }
        @JavascriptInterface public void mostrar(final String tipo) {
            ui.post(new Runnable() { @Override public void run() { mostra(tipo); } }); }
        /** true quando os IDs de teste do AdMob estão sendo usados. */
        @JavascriptInterface public boolean teste() { return AdIds.TESTE; }
    }

    // --- Consentimento (UMP): ANTES de pedir qualquer anúncio ---
    private void consentimento() {
        if (consentiu) return;
        // Set before the asynchronous request so a repeated call cannot start a second consent
        // flow.
        consentiu = true;
        final ConsentInformation ci = UserMessagingPlatform.getConsentInformation(act);
        // Users under 16 are flagged as under the age of consent for this request; for example, 15
        // sets the tag and 16 does not.
        ConsentRequestParameters parametros = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(idade < 16).build();
        // O formulário de consentimento só aparece se o usuário estiver numa região
        // que exige (ex.: UE); fora disso não mostra nada e libera os anúncios.
        final ConsentForm.OnConsentFormDismissedListener aoFecharForm = new ConsentForm.OnConsentFormDismissedListener() {
            // After the form closes, ads start only if the stored consent status allows requesting
            // them.
            @Override public void onConsentFormDismissed(FormError e) { if (ci.canRequestAds()) comeca(); } };
        ci.requestConsentInfoUpdate(act, parametros, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override public void onConsentInfoUpdateSuccess() {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(act, aoFecharForm); } },
            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            // A failed consent update still starts ads when an earlier consent allows it.
            @Override public void onConsentInfoUpdateFailure(FormError e) { if (ci.canRequestAds()) comeca(); } });
        // Also checked right away, so ads can start before the update answers; the iniciou guard
        // in comeca stops a later callback from initializing twice.
        if (ci.canRequestAds()) comeca(); // consentimento já obtido em execução anterior
    }

    private void comeca() {
        if (iniciou) return;
        iniciou = true;
        // Age settings are applied before initialization so the first two loads already carry
        // them.
        aplicaIdade();
        MobileAds.initialize(act, new OnInitializationCompleteListener() {
            @Override public void onInitializationComplete(InitializationStatus s) {
                // Both slots start filling once the SDK reports that initialization is complete.
                carregaI(); carregaP(); } });
    }

    // --- Classificação etária (G / PG / T por idade) + diretivas COPPA / menor de idade ---
    private void aplicaIdade() {
        // Starts from the current configuration so other settings are kept. Under 13 is
        // child-directed with rating G; 13 to 17 is not child-directed but under the age of
        // consent, with PG; 18 and above clears both tags, with T. For example, 15 gives PG with
        // the under-age tag set.
        RequestConfiguration.Builder b = MobileAds.getRequestConfiguration().toBuilder();
        if (idade < 13) b.setTagForChildDirectedTreatment(1).setMaxAdContentRating("G");
        else if (idade < 18) b.setTagForChildDirectedTreatment(0).setTagForUnderAgeOfConsent(1).setMaxAdContentRating("PG");
        else b.setTagForChildDirectedTreatment(0).setTagForUnderAgeOfConsent(0).setMaxAdContentRating("T");
        MobileAds.setRequestConfiguration(b.build());
    }

    private void carregaI() {
        // Returns when an ad is already waiting or a load is in flight, so retries and the refill
        // after each show do not stack.
        if (inter != null || carregandoI) return;
        carregandoI = true;
        InterstitialAd.load(act, AdIds.INTERSTICIAL, new AdRequest.Builder().build(),
            new InterstitialAdLoadCallback() {
                @Override public void onAdLoaded(InterstitialAd a) { inter = a; carregandoI = false; }
                @Override public void onAdFailedToLoad(LoadAdError e) {
                    inter = null; carregandoI = false;
                    // A failed load schedules another attempt on the UI handler after 90000 ms,
                    // and this repeats until a load succeeds.
                    ui.postDelayed(new Runnable() { @Override public void run() { carregaI(); } }, 90000); // retry em 90s
                }
            });
    }

    private void carregaP() {
        // Same guard as carregaI, for the rewarded slot.
        if (premiado != null || carregandoP) return;
        carregandoP = true;
        RewardedAd.load(act, AdIds.PREMIADO, new AdRequest.Builder().build(),
            new RewardedAdLoadCallback() {
                @Override public void onAdLoaded(RewardedAd a) { premiado = a; carregandoP = false; }
                @Override public void onAdFailedToLoad(LoadAdError e) {
                    premiado = null; carregandoP = false;
                    ui.postDelayed(new Runnable() { @Override public void run() { carregaP(); } }, 90000); // retry em 90s
                }
            });
    }

    private void mostra(final String tipo) {
        // A show request made while another full-screen ad is up is dropped without telling the
        // page.
        if (mostrando) return;
        if ("premiado".equals(tipo)) {
            RewardedAd a = premiado;
            // With nothing preloaded, the page hears a failure at once and a load is started for
            // next time.
            if (a == null) { avisa(tipo, false); carregaP(); return; }
            // The slot is emptied before showing so that pronto turns false and carregaP can
            // refill it after the ad ends.
            premiado = null; mostrando = true;
            // A one-element array lets the anonymous listeners set and read the flag; on dismissal
            // the page gets ok=true only if the reward callback fired.
            final boolean[] ganhou = {false};
            a.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override public void onAdDismissedFullScreenContent() { mostrando = false; avisa(tipo, ganhou[0]); carregaP(); }
                @Override public void onAdFailedToShowFullScreenContent(AdError e) { mostrando = false; avisa(tipo, false); carregaP(); }
            });
            a.show(act, new OnUserEarnedRewardListener() {
                @Override public void onUserEarnedReward(RewardItem r) { ganhou[0] = true; } });
        } else {
            InterstitialAd a = inter;
            if (a == null) { avisa(tipo, false); carregaI(); return; }
            inter = null; mostrando = true;
            a.setFullScreenContentCallback(new FullScreenContentCallback() {
                // Closing an interstitial always counts as success.
                @Override public void onAdDismissedFullScreenContent() { mostrando = false; avisa(tipo, true); carregaI(); }
                @Override public void onAdFailedToShowFullScreenContent(AdError e) { mostrando = false; avisa(tipo, false); carregaI(); }
            });
            a.show(act);
        }
    }

    private void avisa(final String tipo, final boolean ok) {
        ui.post(new Runnable() {
            @Override public void run() {
                // tipo is reduced to "premiado" or "intersticial", so a string from the page never
                // goes into the script, and the window check skips the call when the page has not
                // defined bbxAdFim. For example, mostrar("banner") with no interstitial ready runs
                // bbxAdFim('intersticial',false).
                web.evaluateJavascript("window.bbxAdFim&&bbxAdFim('" + ("premiado".equals(tipo) ? "premiado" : "intersticial") + "'," + ok + ")", null);
            } });
    }
}
