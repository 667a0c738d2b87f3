package com.example.model

/**
 * Map tile style: STANDARD is the street map, SATELLITE the hybrid imagery, TERRAIN the topographic
 * map.
 */
enum class MapTileType {
    STANDARD,
    SATELLITE,
    TERRAIN
}
