package best.itea.vpn.data

// Orders URLs on the preferred control host before all others.
class EffectiveControlUrlsComparator : Comparator<String> {
    /**
     * Arguments are swapped so matching URLs sort first; ties return zero, keeping their order.
     */
    override fun compare(a: String, b: String): Int = compareValues(
        b.contains("controlhost.example", ignoreCase = true),
        a.contains("controlhost.example", ignoreCase = true),
    )
}
