package com.cyvilix.v3.networking

import okhttp3.Response

/** Lifts the `X-IZ-Sig*` headers of an OkHttp [Response] into a [SignedConfigVerifier.Headers]. */
fun Response.izSignatureHeaders(): SignedConfigVerifier.Headers = SignedConfigVerifier.Headers(
    alg = header("X-IZ-Sig-Alg"),
    kid = header("X-IZ-Sig-Kid"),
    iat = header("X-IZ-Sig-Iat"),
    exp = header("X-IZ-Sig-Exp"),
    ver = header("X-IZ-Sig-Ver"),
    nonce = header("X-IZ-Sig-Nonce"),
    value = header("X-IZ-Sig"),
)
