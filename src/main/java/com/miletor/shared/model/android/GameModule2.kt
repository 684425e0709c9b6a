/*
 * Adapts a game-module description, held as nullable properties, to the GameModule interface, with
 * each getter supplying a default when its property is absent. Two secondary constructors build
 * modules from a Practice or from challenge arguments, and both point the game script at
 * "custom/main.js". The companion's createChallenge uses the challenge constructor and registers
 * the result with GameModules2. Script streams come from the optional assetManager, so it must be
 * set before getFrameworkJS or getGameJS can return anything.
 */
package com.miletor.shared.model.android

import android.content.res.AssetManager
import com.miletor.shared.model.GameModule
import com.miletor.shared.model.GameModule.MultiplayerMode
import com.miletor.shared.model.GameSubmodule
import com.miletor.shared.model.Practice
import java.io.InputStream

data class GameModule2(
    var assetManager: AssetManager? = null,
    val name: String? = null,
    private val shortName: String,
    private val description: String? = null,
    private val group: String? = null,
    private val params: Map<String, Any>? = null,
    private val ballCount: Int? = null,
    private val multiplayer: String? = null,
    private val file: String? = null,
    private val backgroundImage: String? = null,
    private val persistence: Boolean? = null,
    private val requiresSubscription: Boolean? = null,
    private val viewItems: List<String>? = null,

    /** presence => has visuals */
    private val visuals: String? = null,
    private val playable: Boolean? = null,
    private val algorithmVersion: Int? = null,
    private val autoPlay: Boolean? = null,
    private val highScoreTit: String? = null,
    private val sqls: Map<String, Any>? = null,
    private val subModules: List<GameSubModule2>? = null,
    private val logo: String? = null,
    private val intro: List<Map<String, Any>>? = null,
    private val challengeId: String? = null,
): GameModule {
    /**
     * Uses the practice name for both name and shortName and packs steps, feedback and timeLimit
     * into params; properties not passed stay null, so their getters fall back to defaults.
     */
    constructor(
        assetManager: AssetManager?,
        practice: Practice
    ):this(
        assetManager,
        name = practice.name,
        shortName = practice.name,
        description = null,
        group = "",
        params = mapOf("steps" to practice.steps, "feedback" to practice.feedback, "timeLimit" to practice.timeLimit),
        ballCount = 0,
        multiplayer = "single",
        file = "custom/main.js",
        backgroundImage = null,
        persistence = null,
        requiresSubscription = null,
        viewItems = listOf("currentStep")
    )

    /**
     * Leaves name and multiplayer null, so getMultiplayer yields SINGLE; ballCount is fixed at 1.
     */
    constructor(
        assetManager: AssetManager,
        shortName: String,
        description: String,
        challengeId: String,
        params: Map<String, Any>,
        intro: List<Map<String, Any>>?,
        viewItems: List<String>?
    ):this(
        assetManager,
        shortName = shortName,
        description = description,
        params = params,
        ballCount = 1,
        file = "custom/main.js",
        viewItems = viewItems,
        intro = intro,
        challengeId = challengeId
    )

    /**
     * Throws NullPointerException when subModules is null and NoSuchElementException when no id
     * matches; with duplicate ids the first match wins.
     */
    fun subModuleById(id: Int) = subModules!!.first { it.id == id }

    /**
     * Any other string, including null, maps to SINGLE.
     */
    override fun getMultiplayer() = when (multiplayer) {
        "peer" -> MultiplayerMode.PEER
        "cloud" -> MultiplayerMode.CLOUD
        "local" -> MultiplayerMode.LOCAL
        else -> MultiplayerMode.SINGLE
    }

    /**
     * Throws NullPointerException when sqls is null; otherwise returns a new map with the same
     * entries.
     */
    override fun getSqls() = sqls!!.toList().toMap()
    override fun getAbbr() = shortName
    override fun getAlgorithmVersion() = algorithmVersion
    override fun getBackground() = backgroundImage
    override fun getBallCount() = ballCount ?: 0
    override fun getChallengeId() = challengeId
    override fun getDescription() = description
    /**
     * Yields null instead of failing when assetManager is null.
     */
    override fun getFrameworkJS(): InputStream? = assetManager?.open("common/framework.js")
    override fun getGameJS(): InputStream? = file?.let { assetManager?.open(it) }
    override fun getGroup()= group
    override fun getHighScoreScript(): String = throw UnsupportedOperationException()
    override fun getHighScoreTitle() = highScoreTit

    override fun getIntro() = intro
    override fun getLogo() = logo
    /**
     * Returns a fresh mutable copy, so callers can change it without touching params; an empty map
     * when params is null.
     */
    override fun getParams() = params?.toMutableMap() ?: mutableMapOf()

    /**
     * Without submodules, returns a one-element list holding a fixed GameSubModule2 that refers
     * back to this module.
     */
    override fun getSubmodules() = subModules?.toList() ?: arrayOf(GameSubModule2(0, "0", "0", "none.css", this)).asList()

    override fun getViewItems() = viewItems ?: emptyList()
    override fun getVisualsJSURL() = visuals?.let(::fullUrl)
    override fun isAutoPlay() = autoPlay ?: false
    /**
     * persistence, playable and requiresSubscription default to true, while autoPlay defaults to
     * false.
     */
    override fun isPersistence() = persistence ?: true
    override fun isPlayable() = playable ?: true
    override fun isRequiresSubscription() = requiresSubscription ?: true

    companion object {
        private const val PREF = "file:///android_asset/"
        /**
         * The category becomes the module's shortName, and the module is added to GameModules2
         * before it is returned.
         */
        fun createChallenge(assetManager: AssetManager, category: String, description: String, challengeId: String, params: Map<String,Any>, intro: List<Map<String,Any>>?, viewItems: List<String>?): GameModule2 {
            return GameModule2(assetManager, category, description, challengeId,params,intro,viewItems)
                .also { GameModules2.addModules(listOf(it)) }
        }
        fun fullUrl(url: String) = PREF + url
    }
}
