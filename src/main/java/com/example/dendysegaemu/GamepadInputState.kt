/*
 * Keeps the held button flags and axis direction bits for each input device and merges them into
 * one bitmask per port. key and motion update the state as events arrive, remove and clear drop
 * it, and masks reads it through a device-to-slot map.
 */
package com.example.dendysegaemu

internal class GamepadInputState(
    private val startBit: Int,
    private val portCount: Int = 4
) {
    private val keys = LinkedHashMap<Int, MutableMap<Int, Int>>()
    private val axes = LinkedHashMap<Int, Int>()

    fun key(device: Int, code: Int, flag: Int, down: Boolean) {
        if (down) keys.getOrPut(device) { LinkedHashMap() }[code] = flag
        else keys[device]?.remove(code)
    }

    fun motion(device: Int, directions: Int) {
        axes[device] = directions
    }

    fun remove(device: Int) {
        keys.remove(device)
        axes.remove(device)
    }

    fun clear() {
        keys.clear()
        axes.clear()
    }

    fun masks(slots: Map<Int, Int>): IntArray {
        val result = IntArray(portCount)
        val devices = keys.keys + axes.keys
        for (device in devices) {
            // Devices with no slot, or with a slot outside 0 until portCount, add nothing.
            val slot = slots[device] ?: continue
            if (slot !in result.indices) continue
            val deviceMask = (keys[device]?.values?.toList().orEmpty() + (axes[device] ?: 0)).fold(0) { a, b -> a or b }
            result[slot] = result[slot] or deviceMask
            // The start bit from any device is also reported on the first port
            result[0] = result[0] or (deviceMask and startBit)
        }
        return result
    }
}
