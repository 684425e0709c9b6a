/*
 * Exposes a submodule record through the GameSubmodule interface, returning name as its
 * abbreviation, css as its animation, id as its index and mod as its module.
 */
package com.miletor.shared.model.android

import com.miletor.shared.model.GameModule
import com.miletor.shared.model.GameSubmodule

data class GameSubModule2(
    val id: Int,
    val name: String,
    val description: String,
    val css: String,
    val mod: GameModule2
) : GameSubmodule {
    override fun getAbbr(): String = name

    override fun getCssAnimation(): String = css

    override fun getIndex(): Number = id

    override fun getModule(): GameModule = mod

    override fun toString() = abbr?:"<<no abbr>>"
}
