/*
 * Checks that UByte$$ExternalSyntheticBackport0.m acts by the type of its argument: a Closeable is
 * closed, an ExecutorService is shut down and waited on until its pending task has run, and a
 * string or null is rejected with IllegalArgumentException.
 */
package com.selneren.app;

import static org.junit.Assert.*;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.UByte$$ExternalSyntheticBackport0;

import org.junit.Test;

public class FecharRecursoTest {
  @Test public void fechaConformeOTipo() throws Exception {
    final AtomicBoolean fechou = new AtomicBoolean(), rodou = new AtomicBoolean();
    UByte$$ExternalSyntheticBackport0.m((Closeable) () -> fechou.set(true));
    assertTrue(fechou.get());

    ExecutorService ex = Executors.newSingleThreadExecutor();
    ex.execute(() -> { try { Thread.sleep(100); } catch (InterruptedException e) { } rodou.set(true); });
    UByte$$ExternalSyntheticBackport0.m(ex);
    // m returns only after the executor has terminated, so the 100 ms task has finished.
    assertTrue(ex.isTerminated());
    assertTrue(rodou.get());

    for (Object o : new Object[]{"texto", null})
      try { UByte$$ExternalSyntheticBackport0.m(o); fail(); } catch (IllegalArgumentException e) { }
  }
}
