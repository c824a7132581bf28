/*
 * Quick Settings tile that always renders as active with a fixed label, subtitle and icon, and on
 * tap re-renders itself and hands off to AssistantLauncher.openFromTile.
 */
package com.evlelor.home

import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick Settings tile that opens the Assistant popup on tap
 *  ([AssistantLauncher.openFromTile]). */
class AssistantTile : TileService() {

    override fun onStartListening() = render()

    override fun onTileAdded() = render()

    /** Always shown as active, with its own label, subtitle and icon. */
    private fun render() {
        // qsTile is null when the tile isn't bound, and render then does nothing.
        val t = qsTile ?: return
        t.state = Tile.STATE_ACTIVE
        t.label = "Assistant"
        if (Build.VERSION.SDK_INT >= 29) t.subtitle = "Tap to talk"
        t.icon = Icon.createWithResource(this, R.drawable.ic_tile_assistant)
        t.updateTile()
    }

    override fun onClick() {
        render()
        AssistantLauncher.openFromTile(this)
    }
}
