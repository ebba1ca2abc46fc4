package com.galveria.infotab

/**
 * Install and error-dismiss callbacks bundled with the state they act on.
 */
internal data class AppUpdateActions(
    val permissionRequired: Boolean,
    val error: String?,
    val install: () -> Unit,
    val clearError: () -> Unit,
)
