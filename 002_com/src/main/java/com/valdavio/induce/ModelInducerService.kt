package com.valdavio.induce

import com.valdavio.algebra.Dialects
import com.valdavio.algebra.InformatationSchemaToLookMLSchemaAdapter
import com.valdavio.dialects.HTDialect
import com.valdavio.jdbc.ConnectionSpec
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Induces a LookML (JSON) model from a LookML request (JSON).
 */
object ModelInducerService {

    /** Induces a LookML model.
     *
     * Requires a connection to a database.
     *
     * @param jsonRequest The JSON of the request, conforming to the
     * [com.valdavio.induce.ModelInducer.Request] structure
     * @param htDialect The HT dialect
     * @param jdbcDriverClassLoaderClass Optional class loader class whose name
     * is passed on when creating the data source
     * @param informationSchema Information Schema of the database, or null
     */
    fun induce(
        jsonRequest: String,
        htDialect: HTDialect,
        jdbcDriverClassLoaderClass: Class<out ClassLoader>?  = null,
        informationSchema: LookmlObjectTypes.InformationSchema? = null,
    ): String =
        ModelInducer.Request.fromJson(jsonRequest).run {
            // Maps the HT dialect to the Calcite dialect that ModelInducer works with.
            val dialect = Dialects.htToCalcite(htDialect)
            // Only the class loader's class name is passed on; it is null when no loader class is
            // given.
            val dataSource = ConnectionSpec.fromDataSource(
                this.dataSource,
                jdbcDriverClassLoaderClass?.name
            ).dataSource
            // The adapter is built only when an information schema is supplied, and it shares the
            // request's data source. Otherwise null is passed. The induced model is returned as
            // JSON.
            ModelInducer.induce(this, dialect, dataSource, informationSchema?.let {
                InformatationSchemaToLookMLSchemaAdapter(
                    it,
                    htDialect,
                    dataSource
                )
            })
        }.toJson()

}
