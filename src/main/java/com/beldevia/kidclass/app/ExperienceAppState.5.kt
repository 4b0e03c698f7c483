package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.AiConsent
import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.AskAi
import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.CurrentTasks
import com.beldevia.kidclass.production.GrantAiConsent
import com.beldevia.kidclass.production.SUBJECT_SLUGS
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.SubjectSummary
import com.beldevia.kidclass.production.UserProfile
import com.beldevia.kidclass.production.newAiQuestionIdempotencyKey

data class ExperienceAppState(
  val authState: AuthState = AuthState.Bootstrapping,
  val route: AppRoute = AppRoute.Overview,
  val overlay: AppOverlay = AppOverlay.None,
  val selectedSubjectSlug: String? = null,
  val selectedSeriesSlug: String? = null,
  val home: FeatureProjection<CatalogHome> = FeatureProjection(),
  val seriesDetail: FeatureProjection<SeriesDetail> = FeatureProjection(),
  val activeSeriesRequest: SeriesRequestContext? = null,
  val tasks: FeatureProjection<CurrentTasks> = FeatureProjection(),
  val ai: AiFeatureState = AiFeatureState(),
  val profile: FeatureProjection<UserProfile> = FeatureProjection(),
  val entitlements: FeatureProjection<Set<String>> = FeatureProjection(),
  val effects: List<Effect> = emptyList(),
) {
  private fun acceptSeries(operationId: String, requestedSlug: String, detail: SeriesDetail): ExperienceAppState {
    // A response is dropped unless it belongs to the request still in flight and names the same
    // series and subject the user has selected, so a late reply for an earlier choice cannot
    // replace the current detail.
    if (!matchesActiveSeriesRequest(operationId, requestedSlug) ||
      seriesDetail.requestedKey != requestedSlug ||
      selectedSeriesSlug != requestedSlug ||
      detail.summary.slug != requestedSlug ||
      detail.summary.subjectSlug != selectedSubjectSlug
    ) return this
    // Availability is resolved against the entitlements held at acceptance time, and only then can
    // a pending lesson run against the new detail.
    return copy(
      activeSeriesRequest = null,
      seriesDetail = FeatureProjection(content = detail.withResolvedAvailability(entitlements.content), requestedKey = requestedSlug),
    ).applyPendingLesson()
  }

  private fun acceptSeriesFailure(operationId: String?, requestedSlug: String, kind: ApiFailureKind): ExperienceAppState {
    if (!matchesActiveSeriesRequest(operationId, requestedSlug)) return this
    // Expiry ends the session only when it comes from the active request, so a failure from a
    // superseded request is ignored.
    if (kind == ApiFailureKind.AuthExpired) return sessionExpired()
    // The previous content is kept and only the loading flag is cleared, so the user still sees
    // what was last shown.
    return copy(activeSeriesRequest = null, seriesDetail = seriesDetail.copy(loading = false, failure = kind), message = "服务暂不可用，请稍后再试")
  }

  // A series result only counts while the request that produced it is still the one in flight.
  private fun matchesActiveSeriesRequest(operationId: String?, requestedSlug: String): Boolean {
    val active = activeSeriesRequest ?: return false
    return authState is AuthState.Authenticated &&
      seriesDetail.loading &&
      active.operationId == operationId &&
      active.slug == requestedSlug &&
      active.subjectSlug == selectedSubjectSlug &&
      active.route == route &&
      selectedSeriesSlug == requestedSlug
  }

  private fun invalidateSeriesRequestWhenLeaving(destination: AppRoute): ExperienceAppState {
    val active = activeSeriesRequest ?: return this
    // Leaving for another route drops the request. A load still in progress is replaced by an
    // empty projection so it does not stay loading, while finished content is kept.
    if (active.route == destination) return this
    return copy(activeSeriesRequest = null, seriesDetail = if (seriesDetail.loading) FeatureProjection() else seriesDetail)
  }

  private fun acceptTasks(operationId: String?, requestedSubject: String, value: CurrentTasks): ExperienceAppState {
    val active = overlay as? AppOverlay.Tasks
    if (authState !is AuthState.Authenticated ||
      !tasks.loading ||
      tasks.requestedKey != operationId ||
      active?.subjectSlug != requestedSubject ||
      selectedSubjectSlug != requestedSubject ||
      value.subjectSlug != requestedSubject
    ) return this
    // This is null when home is not loaded or when zero or several subjects share the slug.
    val activeSubjectId = home.content?.subjects?.singleOrNull { it.slug == requestedSubject }?.id
    if (!isValidTaskProjection(value, activeSubjectId)) {
      // A response that fails validation is recorded as InvalidResponse, and the earlier task
      // content stays.
      return copy(tasks = tasks.copy(loading = false, failure = ApiFailureKind.InvalidResponse), message = "服务暂不可用，请稍后再试")
    }
    return copy(tasks = FeatureProjection(content = value, requestedKey = operationId))
  }

  private fun startAiContext(subjectSlug: String): ExperienceAppState {
    val subjectSlugs = home.content?.subjects?.map(SubjectSummary::slug)
    // AI starts only when the loaded subject list equals SUBJECT_SLUGS and the requested subject
    // is the selected one.
    if (authState !is AuthState.Authenticated ||
      subjectSlugs != SUBJECT_SLUGS ||
      subjectSlug !in subjectSlugs ||
      selectedSubjectSlug != subjectSlug
    ) return this
    val operationId = operationId("ai-consent")
    // The whole AI state is rebuilt, so earlier conversations and failures are discarded and only
    // consent content survives. The profile loses its loading flag and requested key.
    return copy(
      ai = AiFeatureState(
        consent = FeatureProjection(content = ai.consent.content, loading = true, requestedKey = operationId),
        context = AiRequestContext(subjectSlug = subjectSlug, childProfileId = profile.content?.child?.id),
        consentOperation = AiConsentOperation.Load,
      ),
      profile = FeatureProjection(content = profile.content),
      message = null,
      effects = effects + Effect.LoadAiConsent(operationId),
      nextOperationOrdinal = followingOperationOrdinal(),
    )
  }

  /**
   * The profile projection is reset only while on the questions route, and its content is kept.
   */
  private fun invalidateAiContext(): ExperienceAppState = copy(
    ai = AiFeatureState(consent = FeatureProjection(content = ai.consent.content)),
    profile = if (route is AppRoute.Questions) {
      FeatureProjection(content = profile.content)
    } else {
      profile
    },
  )

  private fun hasActiveAiContext(requireChild: Boolean = false): Boolean {
    val questions = route as? AppRoute.Questions ?: return false
    val context = ai.context ?: return false
    if (questions.subjectSlug != selectedSubjectSlug || context.subjectSlug != questions.subjectSlug) return false
    // With requireChild, the context must also point at the child in the current profile.
    if (!requireChild) return true
    val childId = profile.content?.child?.id ?: return false
    return context.childProfileId == childId
  }

  private fun acceptAiConsent(operationId: String, value: AiConsent): ExperienceAppState {
    if (authState !is AuthState.Authenticated ||
      !hasActiveAiContext() ||
      !ai.consent.loading ||
      ai.consent.requestedKey != operationId
    ) return this
    val state = copy(
      ai = ai.copy(
        consent = FeatureProjection(content = value, requestedKey = operationId),
        consentOperation = null,
        failure = null,
      ),
    )
    // Profile and conversations are loaded only once consent is granted.
    return if (value.granted) state.scheduleAiResources() else state
  }

  private fun scheduleAiResources(): ExperienceAppState {
    if (!hasActiveAiContext()) return this
    if (ai.consent.content?.granted != true) return this
    val childId = profile.content?.child?.id
    // Without a known child, the profile must be fetched before conversations can be requested.
    return if (childId == null) startAiProfileRequest() else startAiConversationsRequest(childId)
  }

  private fun startAiProfileRequest(): ExperienceAppState {
    val operationId = operationId("ai-profile")
    return copy(
      profile = FeatureProjection(loading = true, requestedKey = operationId),
      message = null,
      effects = effects + Effect.LoadProfile(operationId),
      nextOperationOrdinal = followingOperationOrdinal(),
    )
  }

  private fun startAiConversationsRequest(childProfileId: String): ExperienceAppState {
    val questions = route as? AppRoute.Questions ?: return this
    if (profile.content?.child?.id != childProfileId || ai.context?.subjectSlug != questions.subjectSlug) {
      return this
    }
    val operationId = operationId("ai-conversations")
    return copy(
      ai = ai.copy(
        conversations = ai.conversations.copy(
          loading = true,
          requestedKey = operationId,
          failure = null,
        ),
        context = AiRequestContext(
          subjectSlug = questions.subjectSlug,
          childProfileId = childProfileId,
        ),
      ),
      message = null,
      effects = effects + Effect.LoadConversations(operationId, childProfileId),
      nextOperationOrdinal = followingOperationOrdinal(),
    )
  }

  private fun startAiConsentLoad(): ExperienceAppState {
    val operationId = operationId("ai-consent")
    return copy(
      ai = ai.copy(
        consent = ai.consent.copy(loading = true, requestedKey = operationId, failure = null),
        consentOperation = AiConsentOperation.Load,
      ),
      message = null,
      effects = effects + Effect.LoadAiConsent(operationId),
      nextOperationOrdinal = followingOperationOrdinal(),
    )
  }

  private fun grantAiConsent(): ExperienceAppState {
    // A grant needs consent content that is loaded, not yet granted and not already loading.
    val consent = ai.consent.content ?: return this
    if (authState !is AuthState.Authenticated ||
      !hasActiveAiContext() ||
      consent.granted ||
      ai.consent.loading
    ) return this
    return startAiConsentGrant(consent)
  }

  private fun startAiConsentGrant(consent: AiConsent): ExperienceAppState {
    val operationId = operationId("ai-grant")
    return copy(
      ai = ai.copy(
        consent = ai.consent.copy(loading = true, requestedKey = operationId, failure = null),
        consentOperation = AiConsentOperation.Grant,
        failure = null,
      ),
      message = null,
      effects = effects + Effect.GrantConsent(
        operationId = operationId,
        command = GrantAiConsent(
          policyVersion = consent.policyVersion,
        ),
      ),
      nextOperationOrdinal = followingOperationOrdinal(),
    )
  }

  private fun retryAi(): ExperienceAppState {
    if (authState !is AuthState.Authenticated || !hasActiveAiContext()) return this
    // Branch order matters: consent problems come first, then the profile, then conversations,
    // then a failed question. A failed grant is retried as a grant, never as a load.
    return when {
      ai.consent.failure != null -> {
        if (ai.consentOperation == AiConsentOperation.Grant) {
          ai.consent.content?.let(::startAiConsentGrant) ?: this
        } else {
          startAiConsentLoad()
        }
      }
      ai.consent.content == null -> startAiConsentLoad()
      ai.consent.content.granted && profile.content == null -> startAiProfileRequest()
      profile.failure != null -> startAiProfileRequest()
      ai.conversations.failure != null -> {
        val childId = profile.content?.child?.id ?: return this
        startAiConversationsRequest(childId)
      }
      // The failed command is reused as is, keeping its idempotency key, so a repeated send can be
      // recognised as the same question.
      ai.failedCommand != null && ai.failure != null -> startAiQuestion(ai.failedCommand)
      ai.consent.content.granted && ai.conversations.content == null -> {
        val childId = profile.content?.child?.id
        if (childId != null) startAiConversationsRequest(childId) else this
      }
      else -> this
    }
  }

  private fun submitAiQuestion(rawText: String): ExperienceAppState {
    val routeState = route as? AppRoute.Questions ?: return this
    // Only one question can be pending, and conversations must be loaded without failure.
    if (authState !is AuthState.Authenticated ||
      ai.consent.content?.granted != true ||
      ai.conversations.loading ||
      ai.conversations.failure != null ||
      ai.conversations.content == null ||
      ai.pendingOperationId != null
    ) return this
    val text = rawText.trim()
    // Questions must hold 1 to 500 code points after trimming.
    val contentLength = text.unicodeCodePointCount()
    // Whitespace alone trims to 0 code points and is rejected. An emoji counts as one code point,
    // though it takes two UTF-16 chars.
    if (contentLength !in 1..500) {
      return copy(message = "问题需为 1 至 500 个字符")
    }
      // The subject must match both the route and the selection, and it must appear exactly once.
      val subjectId = home.content?.subjects
      ?.singleOrNull { it.slug == routeState.subjectSlug && it.slug == selectedSubjectSlug }
      ?.id
      ?: return copy(message = "服务暂不可用，请稍后再试")
      val childProfileId = profile.content?.child?.id
      ?: return copy(message = "服务暂不可用，请稍后再试")
      return startAiQuestion(
        AskAi(
          idempotencyKey = newAiQuestionIdempotencyKey(),
          childProfileId = childProfileId,
          subjectId = subjectId,
          seriesSlug = null,
          lessonSlug = null,
          content = text,
        ),
      )
  }
}
