package com.torlelor.synthesizersoundboard;

/**
 * A pending cache load held by the screen; nothing creates one yet.
 */
public class CacheLoadTask
{
}
