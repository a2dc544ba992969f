package enumentries

import W0.g_2
import java.io.Serializable

internal class EnumEntriesList<E : Enum<E>>(
    private val entries: Array<E>
) : g_2<E>(), EnumEntries<E>, Serializable {
    override val size: Int
        get() = entries.size

    override fun get(index: Int): E {
        g_2.a(index, entries.size)
        return entries[index]
    }

    /**
     * Looks up by ordinal, so an element counts as present only if it sits at its own ordinal in
     * entries.
     */
    override fun contains(element: E): Boolean = entries.getOrNull(element.ordinal) == element

    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) == element) ordinal else -1
    }

    /**
     * An enum constant sits at one ordinal only, so its first and last index are the same.
     */
    override fun lastIndexOf(element: E): Int = indexOf(element)
}
