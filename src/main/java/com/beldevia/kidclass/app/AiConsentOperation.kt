/*
 * Names the consent step AiFeatureState.consentOperation can hold: loading or granting.
 */
package com.beldevia.kidclass.app

enum class AiConsentOperation { Load, Grant }
