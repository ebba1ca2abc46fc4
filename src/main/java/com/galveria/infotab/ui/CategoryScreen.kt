/*
 * Renders one service category by keeping only the catalog's visible services whose categoryId
 * equals the category's id. It then draws them inside AppScreen under a heading, as full-width
 * ActionCards whose clicks pass the service id to onService. If no service matches, EmptyContent
 * is shown with onHome.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog
import com.galveria.infotab.model.ServiceCategory

@Composable
fun CategoryScreen(
    catalog: Catalog,
    category: ServiceCategory,
    onService: (String) -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit
) {
    val services = catalog.visibleServices().filter { it.categoryId == category.id }
    AppScreen(catalog, category.name, onBack, onHome) { wide ->
        PageHeading(category.name, stringResource(R.string.ui_choose_service), wide)
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            services.forEach { service ->
                val clickService = remember(onService, service) { { onService(service.id) } }
                ActionCard(service.name, service.description, Glyph.TOOTH, clickService,
                    modifier = Modifier.fillMaxWidth().testTag("category-service-${service.id}"))
            }
        }
        if (services.isEmpty()) EmptyContent(onHome)
    }
}
