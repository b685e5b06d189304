package com.elbeno.xbrl.util;

/**
 * Marks classes whose equals goes through the container's EqualsCache. When the hash of such an
 * object is reset, its cached comparisons are dropped.
 */
public interface HasEqualsCache
{
}
