package com.brarolin.myapp;

/**
 * The offline audio cache, served by {@link AudioCacheService}: its started actions are
 * "com.brarolin.myapp.AudioCache.action.*" and it announces its results as local
 * "com.brarolin.myapp.AudioCache.broadcast.*" events.
 */
public interface AudioCache
{
}
