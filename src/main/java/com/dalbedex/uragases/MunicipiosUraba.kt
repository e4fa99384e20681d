package com.dalbedex.uragases

/** The municipalities of Urabá offered for a client's municipio. */
val municipiosUraba: List<String> = listOf(
    "APARTADÓ", "ARBOLETES", "CAREPA", "CHIGORODÓ", "MURINDÓ", "MUTATÁ",
    "NECOCLÍ", "SAN JUAN DE URABÁ", "SAN PEDRO DE URABÁ", "TURBO", "VIGÍA DEL FUERTE"
)
