package top.drarivan.paperscan.data.demo

import top.drarivan.paperscan.domain.model.AppLanguage
import top.drarivan.paperscan.domain.model.DemoScene

/**
 * Launch settings for demo mode; disabled by default.
 */
data class DemoLaunchConfig(
    val enabled: Boolean = false,
    val language: AppLanguage = AppLanguage.ES,
    val scene: DemoScene = DemoScene.LIBRARY
)
