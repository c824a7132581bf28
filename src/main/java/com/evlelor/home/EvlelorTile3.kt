package com.evlelor.home

/**
 * Tile for slot 2; requestTileUpdates must list this class.
 */
class EvlelorTile3 : LoadTileService() { override val slot = 2 }
