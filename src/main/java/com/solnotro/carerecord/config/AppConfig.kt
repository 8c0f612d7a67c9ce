/*
 * Holds compile-time constants for publisher details, the splash countdown length, and the
 * privacy, agreement, about and business page URLs, so screens read them from one place.
 */
package com.solnotro.carerecord.config

/**
 * APP 软著提交与商店上架：发布者 / 资质 / 文档链接等**集中管理**（禁止在界面中硬编码网址或编号）。
 */
object AppConfig {
    /** 发布者/公司名称 */
    const val PUBLISHER_NAME = "示例科技有限公司"

    /** ICP 备案号；未备案留空 */
    const val ICP_NUMBER: String = ""

    /** 联系邮箱，展示给用户的官方渠道 */
    const val CONTACT_EMAIL: String = ""

    /** 启动页倒计时秒数 */
    const val SPLASH_COUNTDOWN_SECONDS = 3

    /** 用户协议、隐私与合规相关链接 */
    const val PRIVACY_POLICY_URL = "https://care.example/agreement/APP_ID/privacy"
    /**
     * Both agreement URLs keep the APP_ID path segment literally as written.
     */
    const val USER_AGREEMENT_URL = "https://care.example/agreement/APP_ID/user"

    /** 关于我们 / 商务 */
    const val ABOUT_US_URL = "https://care.example/about"
    const val BUSINESS_COOPERATION_URL = "https://care.example/business"
}
