package com.briridor.virtuososdk.hlsm3u8.impl;

/**
 * Kind of playlist a PlaylistParser reads. M3U8 requires the #EXTM3U header.
 */
enum PlaylistType
{
	M3U,
	M3U8
}
