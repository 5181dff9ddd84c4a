package app.random

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RandomStringsTest {

    @Test
    fun rangesOfEveryWidthStayInsideAndAreAllReached() {
        for ((from, until) in listOf(0 to 1, 0 to 8, 5 to 69, -3 to 7, 0 to 62)) {
            val seen = (1..5000).map { RandomBase.nextIntRange(from, until) }.toSet()
            assertEquals("[$from, $until)", (from until until).toSet(), seen)
        }
    }

    @Test
    fun stringsUseLettersAndDigitsOnly() {
        val s = RandomStrings.randomString(200)
        assertEquals(200, s.length)
        assertTrue(s.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' })
    }

    @Test(expected = IllegalArgumentException::class)
    fun emptyRangeIsRefused() {
        RandomBase.nextIntRange(4, 4)
    }
}
