/*
 * Holds production app configuration: the product name, legal links, support channels, feature
 * flags and catalog data. The experience catalog is optional and defaults to null.
 */
package com.beldevia.kidclass.production

data class ProductionSnapshot(
    val productName: String,
    val privacyPolicyUrl: String,
    val termsOfServiceUrl: String,
    val supportChannels: List<SupportChannel>,
    val featureFlags: ClientFeatureFlags,
    val catalog: CatalogSummary,
    val experienceCatalog: ExperienceCatalog? = null
) {
    /**
     * Lists all seven properties in declaration order.
     */
    override fun toString(): String =
        "ProductionSnapshot(productName=$productName, privacyPolicyUrl=$privacyPolicyUrl, " +
            "termsOfServiceUrl=$termsOfServiceUrl, supportChannels=$supportChannels, " +
            "featureFlags=$featureFlags, catalog=$catalog, experienceCatalog=$experienceCatalog)"
}
