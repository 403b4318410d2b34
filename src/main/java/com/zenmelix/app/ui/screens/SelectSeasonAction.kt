/*
 * Callback that, when invoked, passes its season and meta to vm.selectSeason.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaDetail

internal class SelectSeasonAction(
    private val vm: DetailViewModel,
    private val season: Int,
    private val meta: MetaDetail,
) : () -> Unit {
    override fun invoke() = vm.selectSeason(season, meta)
}
