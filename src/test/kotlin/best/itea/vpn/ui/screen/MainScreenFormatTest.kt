/*
 * Checks MainScreenFormat's display strings for a server: Russian day plurals, titles and flags,
 * qualifier words in the subtitle, and ping labels. Titles and flags come from a leading flag, an
 * English country name or the country code. The tests call the formatter directly on ServerNode
 * values built by node.
 */
package best.itea.vpn.ui.screen

import best.itea.vpn.core.model.ServerNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MainScreenFormatTest {
    /**
     * Only the name and country vary; id equals the name, and host, port and uuid are fixed.
     */
    private fun node(name: String, country: String = "EU") =
        ServerNode(id = name, name = name, countryCode = country, host = "h", port = 443, uuid = "u")

    @Test
    fun dayWordsFollowRussianPlurals() {
        // 11 and 112 take дней although they end in 1 and 2, while 21 takes день like 1.
        assertEquals(
            listOf("1 день", "2 дня", "5 дней", "11 дней", "21 день", "112 дней"),
            listOf(1, 2, 5, 11, 21, 112).map { MainScreenFormat.daysLabel(it) },
        )
    }

    @Test
    fun titlesQualifiersAndFlagsComeFromCountryNameOrCode() {
        // The leading flag is dropped, Germany becomes Германия, and the trailing Fast becomes the
        // qualifier shown before the smart-connect label.
        val fast = node("\uD83C\uDDE9\uD83C\uDDEA Germany Fast")
        assertEquals("Германия", MainScreenFormat.serverTitle(fast))
        assertEquals("Fast • Умное соединение", MainScreenFormat.serverSubtitle(fast, isSmartConnect = true))
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", MainScreenFormat.countryFlag(fast))

        val plain = node("Нидерланды")
        assertEquals("Нидерланды", MainScreenFormat.serverTitle(plain))
        assertNull(MainScreenFormat.nodeQualifier(plain, isSmartConnect = false))
        // With no qualifier in the name, smart connect falls back to Fastest; manual selection
        // shows only Ручной выбор.
        assertEquals("Fastest • Умное соединение", MainScreenFormat.serverSubtitle(plain, isSmartConnect = true))
        assertEquals("Ручной выбор", MainScreenFormat.serverSubtitle(plain, isSmartConnect = false))

        // No flag in the name: the country code gives it; an unknown country gets the globe.
        assertEquals("\uD83C\uDDEB\uD83C\uDDEE", MainScreenFormat.countryFlag(node("Helsinki 2", "FI")))
        // With the default EU code and no known country name, the title is the name unchanged.
        assertEquals("Helsinki 2", MainScreenFormat.serverTitle(node("Helsinki 2")))
        assertEquals("\uD83C\uDF10", MainScreenFormat.countryFlag(node("Somewhere")))
        assertEquals("—", MainScreenFormat.pingLabel(null))
        assertEquals("42", MainScreenFormat.pingLabel(42))
    }

    @Test
    fun bsNodesKeepTheirOwnNameAndTag() {
        // The БС name keeps its words after the flag, and its qualifier is БС even with smart
        // connect on.
        val bs = node("\uD83C\uDDF7\uD83C\uDDFA БС Москва", "BS")
        assertEquals("БС Москва", MainScreenFormat.serverTitle(bs))
        assertEquals("БС", MainScreenFormat.nodeQualifier(bs, isSmartConnect = true))
    }
}
