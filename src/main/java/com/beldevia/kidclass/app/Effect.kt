/*
 * Defines a closed set of immutable request values, each either a singleton object or a data class
 * holding the parameters it needs, such as phone numbers, slugs, episode ids or command objects
 * from the production package. Because the interface is sealed, a `when` over Effect can cover
 * every case without an else branch. Most parameterised cases carry an operationId string
 * alongside their payload.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.AskAi
import com.beldevia.kidclass.production.EpisodeRouteData
import com.beldevia.kidclass.production.GrantAiConsent
import com.beldevia.kidclass.production.RedeemCode
import com.beldevia.kidclass.production.SubmitFeedback as ProductionSubmitFeedback
import com.beldevia.kidclass.production.UpdateProfile as ProductionUpdateProfile

/**
 * Data classes compare by value, so two effects with equal fields are equal and hash alike; data
 * objects are single instances whose toString is their own name.
 */
sealed interface Effect {
    data object RestoreSession : Effect
    data class RequestOtp(val phoneE164: String) : Effect
    data class VerifyOtp(val phoneE164: String, val code: String) : Effect
    data object Logout : Effect
    data object OpenClientUpdate : Effect
    data class LoadHome(val operationId: String) : Effect
    data class LoadTasks(val operationId: String, val subjectSlug: String) : Effect
    data class LoadSeries(val operationId: String, val slug: String) : Effect
    /**
     * Equality of two OpenEpisode values compares the episodeIds map by its entries.
     */
    data class OpenEpisode(val route:EpisodeRouteData,val episodeId:String,val episodeIds:Map<String,String>):Effect
    data class PlayAudio(val route:EpisodeRouteData,val episodeId:String):Effect
    data object StopAudio:Effect
    data object SyncLearningProgress:Effect
    data class LoadProfile(val operationId: String) : Effect
    /**
     * The command is the production UpdateProfile, imported under an alias because this nested
     * class shares its simple name.
     */
    data class UpdateProfile(val operationId: String, val command: ProductionUpdateProfile) : Effect
    data class LoadLearningSummary(val operationId: String) : Effect
    data class LoadEntitlements(val operationId: String) : Effect
    data class Redeem(val operationId: String, val command: RedeemCode) : Effect
    /**
     * Cursor defaults to null, so LoadRedemptions("op") builds an effect with no cursor that is
     * unequal to one carrying a cursor.
     */
    data class LoadRedemptions(val operationId: String, val cursor: String? = null) : Effect
    data class LoadFavorites(val operationId: String) : Effect
    data class SetFavorite(val operationId: String, val episodeId: String) : Effect
    data class RemoveFavorite(val operationId: String, val episodeId: String) : Effect
    data class SubmitFeedback(val operationId: String, val command: ProductionSubmitFeedback) : Effect
    data class LoadFeedbackHistory(val operationId: String) : Effect
    data class LoadCheckIn(val operationId: String) : Effect
    data class SubmitCheckIn(val operationId: String, val expectedDate: String) : Effect
    data class LoadAiConsent(val operationId: String) : Effect
    data class GrantConsent(val operationId: String, val command: GrantAiConsent) : Effect
    data class LoadConversations(val operationId: String, val childProfileId: String) : Effect
    data class AskQuestion(val operationId: String, val command: AskAi) : Effect
}
