/*
 * Ties a certificate's id and title to one PublishedDocumentFile value.
 */
package com.galveria.infotab.model

data class DoctorCertificate(
    val id: String,
    val title: String,
    val file: PublishedDocumentFile,
)
