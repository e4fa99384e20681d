package com.dalbedex.uragases

import android.content.Context

// Carga la instantánea local de cartera del usuario.
internal suspend fun loadCarteraSnapshot(context: Context, user: SessionUser): CarteraLocalSnapshot {
    // Passes straight through to the fast loader, with no extra filtering.
    return loadCarteraLocalSnapshotFast(context, user)
}
