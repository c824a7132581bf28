package com.evlelor.home

/**
 * Tile for slot 0; requestTileUpdates must list this class.
 */
class EvlelorTile1 : LoadTileService() { override val slot = 0 }
