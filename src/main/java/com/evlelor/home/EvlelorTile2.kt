package com.evlelor.home

/**
 * Tile for slot 1; requestTileUpdates must list this class.
 */
class EvlelorTile2 : LoadTileService() { override val slot = 1 }
