package com.evlelor.home

/**
 * Tile for slot 3; requestTileUpdates must list this class.
 */
class EvlelorTile4 : LoadTileService() { override val slot = 3 }
