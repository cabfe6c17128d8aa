package resources

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ResourceWranglerTest {
    @Test
    fun `reads a class path resource and raises on a missing one`() {
        assertEquals("wrangled\n", ResourceWrangler.resourceAsString("resources/wrangled.txt"))
        assertThrows<IllegalArgumentException> { ResourceWrangler.resourceAsString("resources/missing.txt") }
    }
}
