package net.os10000.bldsys.mod_concurrent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A map that worker threads share: putIfAbsent and replace(key, old, new) are atomic.
 */
public class ParallelHashMap extends ConcurrentHashMap {
}
