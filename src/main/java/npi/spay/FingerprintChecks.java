/*
 * Holds one shared list of constants from zone.bi.mobile.fingerprint.api.e, built once when the
 * class is initialised through Kotlin's mutableListOf, which keeps the order the entries are given
 * in. Nothing else is stored, so the singleton and the list are the whole of its state.
 */
package npi.spay;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * INSTANCE is the single eagerly created object; the class has no instance fields.
 */
public final class FingerprintChecks {
    public static final FingerprintChecks INSTANCE = new FingerprintChecks();
    /**
     * Declared as a raw, public, non-final-content List: callers can add or remove entries at
     * runtime, and every other reader of CHECKS sees that change because all share the same list.
     */
    public static final List CHECKS = CollectionsKt.mutableListOf(zone.bi.mobile.fingerprint.api.e.e, zone.bi.mobile.fingerprint.api.e.f, zone.bi.mobile.fingerprint.api.e.g, zone.bi.mobile.fingerprint.api.e.k, zone.bi.mobile.fingerprint.api.e.l, zone.bi.mobile.fingerprint.api.e.q, zone.bi.mobile.fingerprint.api.e.r, zone.bi.mobile.fingerprint.api.e.s, zone.bi.mobile.fingerprint.api.e.t, zone.bi.mobile.fingerprint.api.e.D, zone.bi.mobile.fingerprint.api.e.K, zone.bi.mobile.fingerprint.api.e.L, zone.bi.mobile.fingerprint.api.e.M, zone.bi.mobile.fingerprint.api.e.N, zone.bi.mobile.fingerprint.api.e.R, zone.bi.mobile.fingerprint.api.e.S, zone.bi.mobile.fingerprint.api.e.T, zone.bi.mobile.fingerprint.api.e.U, zone.bi.mobile.fingerprint.api.e.X, zone.bi.mobile.fingerprint.api.e.W, zone.bi.mobile.fingerprint.api.e.Y, zone.bi.mobile.fingerprint.api.e.Z, zone.bi.mobile.fingerprint.api.e.a0, zone.bi.mobile.fingerprint.api.e.b0, zone.bi.mobile.fingerprint.api.e.c0, zone.bi.mobile.fingerprint.api.e.d0, zone.bi.mobile.fingerprint.api.e.e0, zone.bi.mobile.fingerprint.api.e.f0, zone.bi.mobile.fingerprint.api.e.g0, zone.bi.mobile.fingerprint.api.e.h0, zone.bi.mobile.fingerprint.api.e.i0, zone.bi.mobile.fingerprint.api.e.j0, zone.bi.mobile.fingerprint.api.e.k0, zone.bi.mobile.fingerprint.api.e.l0, zone.bi.mobile.fingerprint.api.e.m0, zone.bi.mobile.fingerprint.api.e.n0, zone.bi.mobile.fingerprint.api.e.o0, zone.bi.mobile.fingerprint.api.e.q0, zone.bi.mobile.fingerprint.api.e.s0, zone.bi.mobile.fingerprint.api.e.t0, zone.bi.mobile.fingerprint.api.e.u0, zone.bi.mobile.fingerprint.api.e.v0, zone.bi.mobile.fingerprint.api.e.w0, zone.bi.mobile.fingerprint.api.e.F0, zone.bi.mobile.fingerprint.api.e.G0, zone.bi.mobile.fingerprint.api.e.H0, zone.bi.mobile.fingerprint.api.e.I0, zone.bi.mobile.fingerprint.api.e.J0, zone.bi.mobile.fingerprint.api.e.K0, zone.bi.mobile.fingerprint.api.e.M0, zone.bi.mobile.fingerprint.api.e.N0, zone.bi.mobile.fingerprint.api.e.x0);
}
