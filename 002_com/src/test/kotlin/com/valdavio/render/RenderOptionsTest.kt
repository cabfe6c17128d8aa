/*
 * Parses a render job's JSON into RenderOptions and checks the login, timeouts, page size and dev
 * flag. It checks that toJson followed by fromJson gives an equal value, including when the login
 * is replaced by None. It also checks that JSON without an output section is refused.
 */
package com.valdavio.render

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RenderOptionsTest {
    /**
     * An ephemeral login with url and token, and a requested height of -1 next to a computed
     * height of 800.
     */
    private val json = """
        {"login": {"type": "EPHEMERAL", "url": "/login/embed/abc", "token": "t0k"},
         "timeouts": {"total": 60000},
         "target": {"url": "/dashboards/7", "presentationUrl": "/render/dashboards/7", "type": "DASHBOARD",
                    "id": "7", "params": null, "context": "ctx", "assets": [{"type": "ALERT_PREASSEMBLED_RENDER_DATA", "dataKey": "k"}]},
         "output": {"requestedDimensions": {"width": 1000, "height": -1}, "computedDimensions": {"width": 1000, "height": 800},
                    "visualizationDimensions": {"width": 900, "height": 700}, "outputType": "WYSIWYG_DASHBOARD",
                    "renderType": "PDF", "orientation": "LANDSCAPE", "pageSize": "LETTER"},
         "isDev": true}
    """

    @Test
    fun readsAndWritesJobJson() {
        val options = RenderOptions.fromJson(json)
        assertEquals(RenderOptions.Login.Ephemeral("/login/embed/abc", "t0k"), options.login)
        assertEquals(RenderOptions.Timeouts(total = 60000), options.timeouts)
        assertEquals(PageSize.LETTER, options.output.pageSize)
        assertTrue(options.isDev)
        // The round trip must give a value equal to the original, field for field.
        assertEquals(options, RenderOptions.fromJson(RenderOptions.toJson(options)))

        val noLogin = options.copy(login = RenderOptions.Login.None)
        // A None login must come back as None, not as some other login type.
        assertTrue(RenderOptions.fromJson(RenderOptions.toJson(noLogin)).login is RenderOptions.Login.None)
    }

    @Test
    fun refusesAJobWithoutItsOutput() {
        assertThrows<RenderOptionsDeserializeException> {
            // DOT_MATCHES_ALL lets the match span lines, deleting everything from "output" through
            // the pageSize entry, its brace and its comma.
            RenderOptions.fromJson(json.replace(Regex("\"output\".*\"pageSize\": \"LETTER\"\\},", RegexOption.DOT_MATCHES_ALL), ""))
        }
    }
}
