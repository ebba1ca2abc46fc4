/*
 * Builds the prices page from the catalog, either for one service or for all visible services with
 * an optional category filter, and groups the resulting price items under service headings.
 * PricesScreen works out the usable categories, the active filter and the price list on every
 * recomposition, then passes each price to PriceCard. PriceCard puts PriceDetails beside
 * PriceValue on wide layouts and stacks them otherwise. The chosen category id is the only state
 * kept, and CategoryFilterChip writes it back through a callback.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog
import com.galveria.infotab.model.PriceItem
import com.galveria.infotab.model.Service
import com.galveria.infotab.model.ServiceCategory

@Composable
fun PricesScreen(catalog: Catalog, service: Service? = null, onService: (String) -> Unit, onBack: () -> Unit, onHome: () -> Unit) {
    // Keyed on service?.id, so the saved filter starts again at null whenever a different service,
    // or none, is shown. rememberSaveable also keeps it across configuration changes.
    var selectedCategory by rememberSaveable(service?.id) { mutableStateOf<String?>(null) }
    // Only categories that still contain a visible service can be used as a filter.
    val visibleCategories = catalog.visibleCategories().filter { category ->
        catalog.visibleServices().any { it.categoryId == category.id }
    }
    // A saved id that no longer matches a usable category is read as no filter. For example, a
    // stored "x" whose category has disappeared yields null and shows every price, while
    // selectedCategory itself still holds "x".
    val activeCategory = selectedCategory?.takeIf { id -> visibleCategories.any { it.id == id } }
    val relevantServices = catalog.visibleServices().filter { activeCategory == null || it.categoryId == activeCategory }
    val relevantServiceIds = relevantServices.map { it.id }.toSet()
    // With a service, every price from visiblePrices(service.id) is kept and the category filter
    // plays no part. Without one, only prices whose serviceId belongs to a service in the active
    // category pass.
    val prices = catalog.visiblePrices(service?.id).filter { service != null || it.serviceId in relevantServiceIds }
    AppScreen(
        catalog = catalog,
        title = stringResource(R.string.ui_prices_short),
        onBack = onBack,
        onHome = onHome
    ) { wide ->
        PageHeading(stringResource(R.string.ui_prices), stringResource(R.string.ui_prices_intro), wide, service?.name)
        if (catalog.isDemo) NoticeCard(stringResource(R.string.ui_demo_prices_title), stringResource(R.string.ui_demo_prices_note))
        else SourceNotice(catalog, prices = true)
        // The filter row appears only on the general page and only with at least two categories,
        // because a single category would list the same prices as "all".
        if (service == null && visibleCategories.size > 1) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = stringResource(R.string.ui_filter_prices),
                    style = MaterialTheme.typography.titleMedium
                )
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item {
                        // This chip is selected whenever activeCategory is null, which includes
                        // the case where a stale saved id was dropped.
                        FilterChip(selected = activeCategory == null, onClick = { selectedCategory = null }, label = { Text(stringResource(R.string.ui_all_prices)) }, modifier = Modifier.testTag("price-filter-all"))
                    }
                    items(visibleCategories, key = { it.id }) { category ->
                        CategoryFilterChip(category, activeCategory, { selectedCategory = it })
                    }
                }
            }
        }
        if (prices.isEmpty()) Text(stringResource(R.string.ui_no_prices), style = MaterialTheme.typography.bodyLarge, color = mutedInk)
        // Walking visibleServices instead of prices keeps the catalog's service order. It also
        // skips any price whose service is not visible.
        catalog.visibleServices().filter { item -> prices.any { it.serviceId == item.id } }.forEach { item ->
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                SectionHeading(item.name)
                // A price counts as coming from the website when the catalog has a non-null
                // source.
                prices.filter { it.serviceId == item.id }.forEach { PriceCard(it, catalog.isDemo, catalog.source != null, wide) }
            }
        }
        if (prices.isNotEmpty()) NoticeCard(stringResource(R.string.ui_price_plan_title), stringResource(R.string.ui_price_plan_note), tint = paleTeal)
        if (service != null) SecondaryAction(stringResource(R.string.ui_return_treatment), { onService(service.id) }, icon = Glyph.BACK)
    }
}

@Composable
private fun PriceCard(price: PriceItem, isDemo: Boolean, fromWebsite: Boolean, wide: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("price-" + price.id),
        shape = smallCardShape,
        color = Color.White,
        border = BorderStroke(1.dp, softBorder)
    ) {
        // On wide layouts the details column takes the remaining width through weight, and the
        // amount is capped at 320dp and right-aligned. Narrow layouts put the amount below the
        // details.
        if (wide) Row(Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(26.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) { PriceDetails(price, isDemo, fromWebsite) }
            PriceValue(price, Modifier.widthIn(max = 320.dp), TextAlign.End)
        } else Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) { PriceDetails(price, isDemo, fromWebsite) }
            PriceValue(price)
        }
    }
}

@Composable
private fun PriceDetails(price: PriceItem, isDemo: Boolean, fromWebsite: Boolean) {
    Text(price.label, style = MaterialTheme.typography.titleLarge)
    // A unit that is null or blank adds no line at all, rather than an empty text.
    price.unit?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = mutedInk) }
    price.validAsOf?.let {
        // Demo is checked first, so a demo catalog that also has a source still shows the demo
        // date wording.
        val dateText = stringResource(when {
            isDemo -> R.string.ui_demo_price_date
            fromWebsite -> R.string.ui_website_price_date
            else -> R.string.ui_price_date
        }, displayDate(it))
        Text(dateText, style = MaterialTheme.typography.bodySmall, color = mutedInk)
    }
}

@Composable
private fun PriceValue(price: PriceItem, modifier: Modifier = Modifier, textAlign: TextAlign = TextAlign.Start) {
    val amount = formatPriceAmount(price)
    // When formatPriceAmount returns null, the price reads as on request whatever its priceType
    // is.
    val priceOnRequest = price.priceType == "on_request" || amount == null
    val amountText = when {
        priceOnRequest -> stringResource(R.string.ui_price_request)
        // Checked after priceOnRequest, so an "on_request" price with amount 0 still reads as a
        // request, not free.
        price.priceType == "fixed" && price.amountMinor == 0L -> stringResource(R.string.ui_free)
        // amount cannot be null here because priceOnRequest already covers null.
        price.priceType == "from" -> stringResource(R.string.ui_price_from, amount ?: "")
        else -> amount ?: ""
    }
    // The on-request wording uses titleLarge, while numeric amounts and the free label use
    // headlineLarge.
    Text(
        amountText,
        modifier = modifier,
        color = teal,
        textAlign = textAlign,
        style = if (priceOnRequest) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineLarge
    )
}

@Composable
private fun CategoryFilterChip(category: ServiceCategory, selectedId: String?, onSelect: (String) -> Unit) {
    // The test tag includes the category id so that tests can reach each chip on its own.
    FilterChip(selected = selectedId == category.id, onClick = { onSelect(category.id) }, label = { Text(category.name) }, modifier = Modifier.testTag("price-filter-${category.id}"))
}
