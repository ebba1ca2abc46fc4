/*
 * Holds a full content snapshot: clinic details, revision info and lists of doctors, services,
 * prices and videos. Later fields default to empty, so they may be omitted.
 */
package com.galveria.infotab.model

data class Catalog(
    val schemaVersion: Int,
    val contentRevision: Long,
    val isDemo: Boolean,
    val updatedAt: String,
    val clinic: Clinic,
    val doctors: List<Doctor>,
    val serviceCategories: List<ServiceCategory>,
    val services: List<Service>,
    val prices: List<PriceItem>,
    val videos: List<VideoItem>,
    val source: ContentSource? = null,
    val branches: List<ClinicBranch> = emptyList(),
    val promotions: List<Promotion> = emptyList(),
    val links: List<ContentLink> = emptyList(),
    val staff: List<StaffMember> = emptyList()
)
