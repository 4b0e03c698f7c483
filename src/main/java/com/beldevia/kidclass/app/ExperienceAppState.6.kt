package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.AiAnswer
import com.beldevia.kidclass.production.AiConversation
import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.AskAi
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.FeedbackReceipt
import com.beldevia.kidclass.production.RedeemCode
import com.beldevia.kidclass.production.RedeemReceipt
import com.beldevia.kidclass.production.RedemptionPage
import com.beldevia.kidclass.production.SubmitFeedback
import com.beldevia.kidclass.production.UpdateProfile
import com.beldevia.kidclass.production.UserProfile
import com.beldevia.kidclass.production.newAiQuestionIdempotencyKey
import java.io.IOException

/**
 * Reducer state: each transition returns a new copy. Each started request gets an operation id,
 * records it, advances operationOrdinal and queues an effect. A response is applied only if its id
 * still matches the recorded one; otherwise the state comes back unchanged, so late or superseded
 * replies are dropped.
 */
data class ExperienceAppState(
    val authState: AuthState,
    val route: AppRoute,
    val overlay: AppOverlay,
    val home: FeatureProjection<CatalogHome>,
    val ai: AiFeatureState,
    val redeem: RedeemFeatureState,
    val profile: FeatureProjection<UserProfile>,
    val profileUpdate: ProfileUpdateState,
    val redemptions: RedemptionsFeatureState,
    val feedback: FeatureProjection<FeedbackReceipt>,
    val feedbackDraft: SubmitFeedback?,
    val entitlements: FeatureProjection<Set<String>>,
    val message: String?,
    val effects: List<Effect>,
    val operationOrdinal: Long,
) {
    private fun startAiQuestion(command: AskAi): ExperienceAppState {
        val routeState = route as? AppRoute.Questions ?: return this
        val subject = home.content?.subjects?.singleOrNull { it.slug == routeState.subjectSlug } ?: return this
        val child = profile.content?.child ?: return this
        val childId = child.id ?: return this
        val context = AiRequestContext(routeState.subjectSlug, childId)
        // The command must target the subject and child of the current route, and only one
        // question may be in flight.
        if (ai.context != context || command.subjectId != subject.id || command.childProfileId != childId || ai.pendingOperationId != null) return this
        val operationId = operationId("ai-question")
        return copy(
            ai = ai.copy(
                failure = null,
                pendingOperationId = operationId,
                pendingCommand = command,
                pendingContext = context,
                invalidatedKey = null,
            ),
            message = null,
            effects = effects + Effect.AskQuestion(operationId, command),
            operationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun acceptAiAnswer(operationId: String, answer: AiAnswer): ExperienceAppState {
        if (authState !is AuthState.Authenticated || !hasActiveAiContext(requireChild = true)) return this
        // The answer is dropped if the subject or child changed after the question was sent.
        if (ai.pendingOperationId != operationId || ai.pendingContext != ai.context) return this
        return copy(ai = ai.copy(
            answers = ai.answers + answer,
            failure = null,
            pendingOperationId = null,
            pendingCommand = null,
            pendingContext = null,
            invalidatedKey = null,
        ))
    }

    private fun acceptAiConversations(
        operationId: String,
        childProfileId: String,
        content: List<AiConversation>,
    ): ExperienceAppState {
        if (authState !is AuthState.Authenticated || !hasActiveAiContext(requireChild = true)) return this
        // Conversations are applied only for the current child and only while the load with this
        // operation id is still outstanding.
        if (
            ai.context?.childProfileId != childProfileId ||
            !ai.conversations.loading ||
            ai.conversations.requestedKey != operationId
        ) {
            return this
        }
        return copy(ai = ai.copy(
            conversations = FeatureProjection(content = content, requestedKey = operationId),
        ))
    }

    private fun submitRedeem(rawCode: String): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return loggedOut(withEffect = false).copy(
                route = AppRoute.Redeem,
            )
        }
        // While confirming, a second submit is ignored so the same code is not sent twice.
        if (redeem.confirming) return this
        val normalized = rawCode.trim()
        // After trimming, the code must be 1 to 128 characters long.
        if (normalized.isEmpty() || normalized.length > 128) {
            return copy(message = "请输入有效兑换码")
        }
        // Each fresh submit gets a new idempotency key. retryRedeem resends the stored command, so
        // a retry reuses the same key.
        val command = RedeemCode(normalized, newAiQuestionIdempotencyKey())
        val operationId = operationId("redeem")
        return copy(
            redeem = RedeemFeatureState(
                command = command,
                pendingOperationId = operationId,
                confirming = true,
            ),
            message = null,
            effects = listOf(Effect.Redeem(operationId, command)),
            operationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun retryRedeem(): ExperienceAppState {
        // Without a stored command there is nothing to retry. This check runs before the auth
        // check, so a logged-out user with no command stays as is.
        val command = redeem.command ?: return this
        if (authState !is AuthState.Authenticated) {
            return loggedOut(withEffect = false).copy(
                route = AppRoute.Redeem,
            )
        }
        // Retry only after a recorded failure and with no request in flight.
        if (redeem.failure == null || redeem.pendingOperationId != null) return this
        val operationId = operationId("redeem")
        return copy(
            redeem = redeem.copy(
                pendingOperationId = operationId,
                confirming = true,
                failure = null,
                message = null,
            ),
            effects = listOf(Effect.Redeem(operationId, command)),
            operationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun acceptRedeem(
        operationId: String,
        idempotencyKey: String,
        content: RedeemReceipt,
    ): ExperienceAppState {
        if (authState !is AuthState.Authenticated || redeem.pendingOperationId != operationId) return this
        val command = redeem.command
        // A receipt is applied only if its idempotency key matches the pending command.
        if (command?.idempotencyKey != idempotencyKey) return this
        // Only active entitlements are added. They are merged into the existing set, so repeats
        // collapse.
        val activeSeriesIds = content.entitlements
            .filter { entitlement -> entitlement.state == "active" }
            .map { entitlement -> entitlement.seriesId }
        return copy(
            redeem = RedeemFeatureState(receipt = content),
            entitlements = entitlements.copy(
                content = entitlements.content.orEmpty() + activeSeriesIds,
            ),
            message = null,
        ).resolveSeriesAvailability()
    }

    @Throws(IOException::class)
    private fun submitProfile(command: UpdateProfile): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return loggedOut(withEffect = false).copy(route = AppRoute.Profile(ProfileTab.Personal))
        }
        // Only from the personal tab, and one update at a time.
        if (route != AppRoute.Profile(ProfileTab.Personal) || profileUpdate.pendingOperationId != null) return this
        val message = when {
            command.nickname.isBlank() -> "请先填写昵称"
            command.birthday != null && !isWrittenDate(command.birthday) -> "请选择有效的生日"
            // Province and city must be both blank or both six characters long. A province with a
            // blank city is rejected.
            command.provinceCode.isNullOrBlank() && command.cityCode.isNullOrBlank() -> null
            command.provinceCode?.length == 6 && command.cityCode?.length == 6 -> null
            else -> "请选择完整的省份和城市"
        }
        // Validation errors are shown both as an overlay and as the message.
        if (message != null) return copy(overlay = AppOverlay.Message(message), message = message)
        val operationId = operationId("profile-update")
        return copy(
            overlay = AppOverlay.None,
            profileUpdate = ProfileUpdateState(command = command, pendingOperationId = operationId),
            message = null,
            effects = listOf(Effect.UpdateProfile(operationId, command)),
            operationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun retryProfileUpdate(): ExperienceAppState {
        val command = profileUpdate.command ?: return this
        if (
            authState !is AuthState.Authenticated ||
            route != AppRoute.Profile(ProfileTab.Personal) ||
            profileUpdate.pendingOperationId != null ||
            profileUpdate.failure == null
        ) {
            return this
        }
        val operationId = operationId("profile-update")
        return copy(
            overlay = AppOverlay.None,
            profileUpdate = profileUpdate.copy(
                pendingOperationId = operationId,
                failure = null,
            ),
            message = null,
            effects = listOf(Effect.UpdateProfile(operationId, command)),
            operationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun acceptProfileUpdate(operationId: String, content: UserProfile): ExperienceAppState {
        if (authState !is AuthState.Authenticated || profileUpdate.pendingOperationId != operationId) return this
        // The saved profile replaces the loaded one and clears the pending update.
        return copy(
            profile = FeatureProjection(content = content, requestedKey = operationId),
            profileUpdate = ProfileUpdateState(),
            overlay = if (route == AppRoute.Profile(ProfileTab.Personal)) {
                AppOverlay.Message("个人信息已保存")
            } else {
                overlay
            },
            message = "个人信息已保存",
        )
    }

    private fun acceptProfile(operationId: String, content: UserProfile): ExperienceAppState {
        // Accepted only while the load with this operation id is outstanding.
        if (authState !is AuthState.Authenticated || !profile.loading || profile.requestedKey != operationId) return this
        val nextState = copy(profile = FeatureProjection(content = content, requestedKey = operationId))
        // Once a profile arrives, conversations are fetched only if an AI context is active and
        // consent was granted.
        return if (
            nextState.hasActiveAiContext() &&
            nextState.ai.consent.content?.granted == true
        ) {
            nextState.startAiConversationsRequest(content.child.id)
        } else {
            nextState
        }
    }

    private fun loadMoreRedemptions(): ExperienceAppState {
        if (
            authState !is AuthState.Authenticated ||
            route != AppRoute.Profile(ProfileTab.Redemptions) ||
            redemptions.loading ||
            redemptions.failure != null ||
            redemptions.content?.hasMore != true ||
            redemptions.content.nextCursor == null
        ) {
            return this
        }
        // Non-null here because the guard above rejects a null nextCursor.
        return startRedemptionsRequest(redemptions.content.nextCursor)
    }

    private fun retryRedemptions(): ExperienceAppState {
        if (
            authState !is AuthState.Authenticated ||
            route != AppRoute.Profile(ProfileTab.Redemptions) ||
            redemptions.loading ||
            redemptions.failure == null
        ) {
            return this
        }
        // Repeats the failed cursor, which is null when the first page failed.
        return startRedemptionsRequest(redemptions.requestedCursor)
    }

    private fun startRedemptionsRequest(cursor: String?): ExperienceAppState {
        val operationId = operationId("redemptions")
        return copy(
            redemptions = redemptions.copy(
                loading = true,
                requestedKey = operationId,
                requestedCursor = cursor,
                failure = null,
            ),
            effects = listOf(Effect.LoadRedemptions(operationId, cursor)),
            operationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun acceptRedemptions(
        operationId: String,
        page: RedemptionPage,
        cursor: String?,
    ): ExperienceAppState {
        // The cursor must also match, so a page for a different position is ignored.
        if (
            authState !is AuthState.Authenticated ||
            !redemptions.loading ||
            redemptions.requestedKey != operationId ||
            redemptions.requestedCursor != cursor
        ) {
            return this
        }
        val returnedIds = page.items.map { item -> item.id }
        // A page must be self-consistent. For example, hasMore = true with a null nextCursor is
        // rejected.
        val hasMoreMatchesCursor = page.hasMore == (page.nextCursor != null)
        // A next cursor equal to the requested one would make load-more fetch the same page
        // forever.
        val cursorAdvances = page.nextCursor == null || page.nextCursor != cursor
        // An empty page that still claims more would let paging continue without progress.
        val continuationHasItems = page.items.isNotEmpty() || !page.hasMore
        // Duplicate ids within one page also make the whole page invalid.
        if (
            returnedIds.size != returnedIds.toSet().size ||
            !hasMoreMatchesCursor ||
            !cursorAdvances ||
            !continuationHasItems
        ) {
            return invalidRedemptionsPage()
        }

        // A null cursor means a first-page load, so the page replaces existing content instead of
        // merging.
        val merged = if (cursor == null) {
            page
        } else {
            val current = redemptions.content
            // Appending is allowed only onto content whose nextCursor is the one just requested
            // and that shares no ids with the new page.
            if (
                current == null ||
                !current.hasMore ||
                current.nextCursor != cursor ||
                current.items.any { item -> returnedIds.contains(item.id) }
            ) {
                return invalidRedemptionsPage()
            }
            RedemptionPage(
                items = current.items + page.items,
                hasMore = page.hasMore,
                nextCursor = page.nextCursor,
            )
        }
        return copy(
            redemptions = RedemptionsFeatureState(content = merged, requestedKey = operationId),
        )
    }

    /**
     * Stops loading and records the failure so retryRedemptions can run. Loaded items are kept.
     */
    private fun invalidRedemptionsPage(): ExperienceAppState = copy(
        redemptions = redemptions.copy(
            loading = false,
            failure = ApiFailureKind.InvalidResponse,
        ),
        message = "服务暂不可用，请稍后再试",
    )

    private fun submitFeedback(command: SubmitFeedback): ExperienceAppState {
        if (authState !is AuthState.Authenticated) {
            return loggedOut(withEffect = false).copy(route = AppRoute.Profile(ProfileTab.Feedback))
        }
        // Only one feedback submission at a time.
        if (route != AppRoute.Profile(ProfileTab.Feedback) || feedback.loading) return this
        val operationId = operationId("feedback")
        return copy(
            feedback = FeatureProjection(loading = true, requestedKey = operationId),
            feedbackDraft = command,
            message = null,
            effects = listOf(Effect.SubmitFeedback(operationId, command)),
            operationOrdinal = followingOperationOrdinal(),
        )
    }

    private fun retryFeedback(): ExperienceAppState {
        val command = feedbackDraft ?: return this
        if (
            authState !is AuthState.Authenticated ||
            route != AppRoute.Profile(ProfileTab.Feedback) ||
            feedback.loading ||
            feedback.failure == null
        ) {
            return this
        }
        val operationId = operationId("feedback")
        return copy(
            feedback = feedback.copy(
                loading = true,
                requestedKey = operationId,
                failure = null,
            ),
            message = null,
            effects = listOf(Effect.SubmitFeedback(operationId, command)),
            operationOrdinal = followingOperationOrdinal(),
        )
    }

}
