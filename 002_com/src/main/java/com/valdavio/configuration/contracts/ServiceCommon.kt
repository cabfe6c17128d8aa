/*
 * Holds a service's role and environment, parsed from the top-level role and environment keys, and
 * answers role checks against them. create reads both keys. canActAsRole treats LOOKER as able to
 * stand in for any role.
 */
package com.valdavio.configuration.contracts

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class ServiceCommon(
    val serviceRole: ServiceRole,
    val environment: LookerEnvironment
) {
    /**
     * LOOKER passes for every expected role. Any other role passes only when it equals
     * expectedRole, so WFE passes for WFE but not for METADATA.
     */
    fun canActAsRole(expectedRole: ServiceRole): Boolean {
        return this.serviceRole == ServiceRole.LOOKER || isRole(expectedRole)
    }

    fun isRole(expectedRole: ServiceRole): Boolean = this.serviceRole == expectedRole

    companion object {
        //  Keys read directly from the given configuration
        private const val ROLE_KEY: String = "role"
        private const val ENVIRONMENT_KEY: String = "environment"

        fun create(
            configuration: ImmutableHierarchicalConfiguration
        ): ServiceCommon {
            //  Missing or empty values become null and are rejected below.
            val serviceRole = configuration.getString(ROLE_KEY)?.let {
                // Case is ignored because the value is uppercased first, so wfe becomes WFE. A
                // name with no matching constant makes valueOf throw IllegalArgumentException.
                if (it.isNotEmpty())
                    ServiceRole.valueOf(it.uppercase())
                else null
            }
            val environmentValue = configuration.getString(ENVIRONMENT_KEY)?.let {
                if (it.isNotEmpty())
                    LookerEnvironment.valueOf(it.uppercase())
                else null
            }

            return ServiceCommon(
                serviceRole = serviceRole ?: throw NullPointerException("serviceRole"),
                environment = environmentValue ?: throw NullPointerException("environment")
            )
        }
    }
}
