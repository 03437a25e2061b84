/*
 * Stores string keys with values and lists them in an order set by hashing each key's UTF-8 bytes
 * with the supplied function into power-of-two buckets. Lookups go through a plain HashMap; the
 * buckets only decide the order that values returns, with buckets in creation order and the newest
 * key first within each.
 */
package net.draberia.viabedrock.api.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToLongFunction;

public final class NativeStringMap<V> {

    private final Map<String, V> values = new HashMap<>();
    private final ToLongFunction<byte[]> hash;
    /**
     * Bucket index to its keys, newest first; a bucket is removed once empty, so refilling it
     * moves it to the end.
     */
    private Map<Integer, ArrayDeque<String>> buckets = new LinkedHashMap<>();
    private int capacity = 8;

    public NativeStringMap(ToLongFunction<byte[]> hash) {
        this.hash = Objects.requireNonNull(hash);
    }

    public V get(String key) {
        return values.get(key);
    }

    public void put(String key, V value) {
        // Replacing a value keeps the key's place in the order.
        if (values.containsKey(key)) {
            values.put(key, value);
            return;
        }

        // Growth: 8 to 64 to 512, then doubling to 1024 and beyond, with multiplyExact throwing on
        // int overflow. Every key is reinserted with addFirst, which reverses the order of keys
        // that share a new bucket.
        if (values.size() == capacity) {
            var previous = keys();
            capacity = Math.multiplyExact(capacity, capacity < 512 ? 8 : 2);
            buckets = new LinkedHashMap<>();
            previous.forEach(this::insert);
        }

        values.put(key, value);
        insert(key);
    }

    public void remove(String key) {
        if (values.remove(key) != null) {
            var bucket = bucket(key);
            var queue = buckets.get(bucket);
            queue.remove(key);
            if (queue.isEmpty()) {
                buckets.remove(bucket);
            }
        }
    }

    public List<V> values() {
        return keys().stream().map(values::get).toList();
    }

    private void insert(String key) {
        buckets.computeIfAbsent(bucket(key), ignored -> new ArrayDeque<>()).addFirst(key);
    }

    private int bucket(String key) {
        // The cast keeps the low 32 bits before masking: with capacity 8, a hash whose low int is
        // 11 lands in bucket 11 & 7 = 3.
        return (int) hash.applyAsLong(key.getBytes(StandardCharsets.UTF_8)) & capacity - 1;
    }

    private List<String> keys() {
        return buckets.values().stream().flatMap(Collection::stream).toList();
    }
}
