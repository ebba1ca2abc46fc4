package com.galveria.infotab.model

/**
 * Price entry attached to a service.
 * The amount is given as amountMinor together with currency.
 */
data class PriceItem(
    val id: String,
    val serviceId: String,
    val label: String,
    val priceType: String,
    val amountMinor: Long?,
    val currency: String?,
    val unit: String?,
    val validAsOf: String?,
    val sortOrder: Int,
    val isVisible: Boolean,
)
