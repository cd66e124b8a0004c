package com.selneren.app;

/**
 * Central dos IDs de anúncio.
 */
final class AdIds {
    // true quando os IDs de teste do AdMob estão em uso
    static final boolean TESTE = false;

    /**
     * Ad unit IDs passed to the AdMob loads in Anuncios.
     */
    static final String INTERSTICIAL = "ca-app-pub-0000000000000000/0000000001";
    static final String PREMIADO = "ca-app-pub-0000000000000000/0000000002";
}
