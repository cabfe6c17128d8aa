/*
 * Checks that ModelFromYaml turns a parsed YAML model, read through LookmlTestSupport with its
 * postgres dialect, into datagroups, access grants, views and explores. It also checks that an
 * explore whose base view is unknown comes back as a shell that is not a LookmlExplore, and that
 * its validation error carries the YAML file name and line.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.LookmlTestSupport
import com.valdavio.aragonite.model.LookmlExplore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelFromYamlTest {
    /**
     * Builds a new model on each call, so neither test sees objects the other has looked up.
     */
    private fun model() = ModelFromYaml(LookmlTestSupport.parsedYaml("/aragonite/model.yaml"), LookmlTestSupport.postgres, name = "shop")

    @Test
    fun `builds views and model objects from parsed YAML`() {
        val model = model()
        assertEquals(86400, model.datagroup("nightly")!!.maxCacheAge)
        assertNotNull(model.accessGrant("can_see_amounts"))
        assertTrue(model.getView("users")!!.isDerivedTable)
    }

    @Test
    fun `a bad base view gives the shell explore and its file and line`() {
        val broken = model().explore("broken")
        assertFalse(broken is LookmlExplore)
        val errors = broken.validate(Aragonite.defaultInternalParameters).errors()
        // Picks the error by its exact final message; if none matches, the next assertion prints
        // every message that was found.
        val unknown = errors.firstOrNull { it.finalMessage == "Unknown view \"broken\"." }
        assertNotNull(unknown, errors.map { it.finalMessage }.toString())
        assertEquals("model.yaml", unknown!!.fileAndLineNum!!.file)
        assertEquals(43, unknown.fileAndLineNum!!.lineNum)
    }
}
