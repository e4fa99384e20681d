package com.dalbedex.uragases

/**
 * A seller's dashboard counts only the sales and collections the seller made that day; admins see
 * whole bodegas and clients their own purchases.
 */
fun dashboardUsesOnlyOwnDailySalesAndCollections(user: SessionUser): Boolean = !isAdminUser(user) && !isClienteUser(user)
