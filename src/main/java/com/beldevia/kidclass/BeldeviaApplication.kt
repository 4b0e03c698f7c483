/*
 * Installs the Kuikly render-layer adapters and then the preview components once, when the
 * process's Application object is created.
 */
package com.beldevia.kidclass

import android.app.Application
import com.beldevia.kidclass.kuikly.BeldeviaKuiklyBootstrap
import com.beldevia.kidclass.preview.PreviewInstaller

/**
 * 应用入口（Application）：安装 Kuikly 渲染层适配器与预览组件。
 */
class BeldeviaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        BeldeviaKuiklyBootstrap.install(this)
        PreviewInstaller.install()
    }
}
