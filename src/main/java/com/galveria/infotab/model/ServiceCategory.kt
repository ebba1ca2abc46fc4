/*
 * Names a service category with its sort position and visibility flag.
 */
package com.galveria.infotab.model

data class ServiceCategory(
    val id: String,
    val name: String,
    val sortOrder: Int,
    val isVisible: Boolean,
)
