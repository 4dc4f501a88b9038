// A plain stand-in for the fingerprint SDK's check list, which can't be had here: one constant per
// check that npi.spay.FingerprintChecks names, under the SDK's own short names.
package zone.bi.mobile.fingerprint.api;

public enum e {
    e, f, g, k, l, q, r, s, t, D, K, L, M,
    N, R, S, T, U, X, W, Y, Z, a0, b0, c0, d0,
    e0, f0, g0, h0, i0, j0, k0, l0, m0, n0, o0, q0, s0,
    t0, u0, v0, w0, F0, G0, H0, I0, J0, K0, M0, N0, x0
}
