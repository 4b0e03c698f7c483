/*
 * Sets up the app's production services and the Kuikly render adapters from the application
 * context. The whole sequence runs under a private lock, so concurrent calls cannot interleave.
 * The services install first, and then the adapters register. Each call invokes every service
 * install again. An adapter slot is filled only while it is still null, so an adapter set by an
 * earlier call or by other code stays in place.
 */
package com.beldevia.kidclass.kuikly

import android.content.Context

import com.beldevia.kidclass.kuikly.adapter.BeldeviaExceptionAdapter
import com.beldevia.kidclass.kuikly.adapter.BeldeviaFontAdapter
import com.beldevia.kidclass.kuikly.adapter.BeldeviaImageAdapter
import com.beldevia.kidclass.kuikly.adapter.BeldeviaLogAdapter
import com.beldevia.kidclass.kuikly.adapter.BeldeviaRouterAdapter
import com.beldevia.kidclass.kuikly.adapter.BeldeviaThreadAdapter
import com.beldevia.kidclass.media.AudioPlaybackService
import com.beldevia.kidclass.production.AudioPlaybackEngine
import com.beldevia.kidclass.production.AvatarStore
import com.beldevia.kidclass.production.ClientUpdateProbe
import com.beldevia.kidclass.production.CoverImageStore
import com.beldevia.kidclass.production.CrashReporter
import com.beldevia.kidclass.production.ExternalLinks
import com.beldevia.kidclass.production.LastSubjectStore
import com.beldevia.kidclass.production.PlaybackResumePersistence
import com.beldevia.kidclass.production.ProductionAuthApi
import com.beldevia.kidclass.production.ProductionPlaybackResumeApi
import com.beldevia.kidclass.production.UsageLimitStore
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager

object BeldeviaKuiklyBootstrap {
    /**
     * Guards only this method; other code writing to KuiklyRenderAdapterManager does not take it.
     */
    private val lock = Any()

    fun install(context: Context) {
        synchronized(lock) {
            // The installs run in the order listed, so CrashReporter is in place before any of the
            // later installs.
            CrashReporter.install(context.applicationContext)
            ProductionAuthApi.install(context.applicationContext)
            AudioPlaybackEngine.install(context.applicationContext)
            AudioPlaybackService.install(context.applicationContext)
            ExternalLinks.install(context.applicationContext)
            ClientUpdateProbe.install(context.applicationContext)
            UsageLimitStore.install(context.applicationContext)
            LastSubjectStore.install(context.applicationContext)
            CoverImageStore.install(context.applicationContext)
            AvatarStore.install(context.applicationContext)
            ProductionPlaybackResumeApi.install(context.applicationContext)
            PlaybackResumePersistence.install(context.applicationContext)
            // The null check means that a second install() does not create a new image adapter
            // instance.
            if (KuiklyRenderAdapterManager.krImageAdapter == null) {
                KuiklyRenderAdapterManager.krImageAdapter = BeldeviaImageAdapter(context.applicationContext)
            }
            if (KuiklyRenderAdapterManager.krFontAdapter == null) {
                KuiklyRenderAdapterManager.krFontAdapter = BeldeviaFontAdapter(context.applicationContext)
            }
            if (KuiklyRenderAdapterManager.krLogAdapter == null) {
                // Log, router, thread and exception adapters are shared objects and are assigned
                // as they are. Image and font adapters are new instances built from the
                // application context.
                KuiklyRenderAdapterManager.krLogAdapter = BeldeviaLogAdapter
            }
            if (KuiklyRenderAdapterManager.krRouterAdapter == null) {
                KuiklyRenderAdapterManager.krRouterAdapter = BeldeviaRouterAdapter
            }
            if (KuiklyRenderAdapterManager.krThreadAdapter == null) {
                KuiklyRenderAdapterManager.krThreadAdapter = BeldeviaThreadAdapter
            }
            if (KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter == null) {
                KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter = BeldeviaExceptionAdapter
            }
        }
    }
}
