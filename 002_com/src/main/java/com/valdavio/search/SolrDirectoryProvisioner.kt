/*
 * Builds a Solr home directory on disk by copying classpath resources into a fixed tree: solr
 * holds solr.xml, solr/content holds core.properties, solr/content/conf holds the core config
 * files and solr/content/conf/lang holds the language word lists. Directories are created only
 * when absent, but every file is rewritten on each call, so repeated runs refresh the files in
 * place.
 */
package com.valdavio.search

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object SolrDirectoryProvisioner {

    /**
     * Each name is copied into solr/content/conf from the resource of the same name under
     * /solr/conf/content/conf/.
     */
    val CONTENT_CONF_FILES = arrayListOf(
        "schema.xml",
        "protwords.txt",
        "solrconfig.xml",
        "stopwords.txt",
        "synonyms.txt"
    )

    /**
     * Each name is copied into solr/content/conf/lang; a name with no matching resource makes the
     * whole call fail at that file.
     */
    val LANG_FILES = arrayListOf(
        "contractions_ca.txt",
        "contractions_fr.txt",
        "contractions_ga.txt",
        "contractions_it.txt",
        "hyphenations_ga.txt",
        "stemdict_nl.txt",
        "stoptags_ja.txt",
        "stopwords_ar.txt",
        "stopwords_bg.txt",
        "stopwords_ca.txt",
        "stopwords_cz.txt",
        "stopwords_da.txt",
        "stopwords_de.txt",
        "stopwords_el.txt",
        "stopwords_en.txt",
        "stopwords_es.txt",
        "stopwords_et.txt",
        "stopwords_eu.txt",
        "stopwords_fa.txt",
        "stopwords_fi.txt",
        "stopwords_fr.txt",
        "stopwords_ga.txt",
        "stopwords_gl.txt",
        "stopwords_hi.txt",
        "stopwords_hu.txt",
        "stopwords_hy.txt",
        "stopwords_id.txt",
        "stopwords_it.txt",
        "stopwords_ja.txt",
        "stopwords_lv.txt",
        "stopwords_nl.txt",
        "stopwords_no.txt",
        "stopwords_pt.txt",
        "stopwords_ro.txt",
        "stopwords_ru.txt",
        "stopwords_sv.txt",
        "stopwords_th.txt",
        "stopwords_tr.txt",
        "userdict_ja.txt",
    )

    /**
     * Creates (optionally) and populates relevant `solr` files in the given root dir
     *
     * @param path directory in which the `solr` directory is created
     * @return root solr directory path
     */
    @JvmStatic
    fun createOrUpdateSolrWorkingDirectory(path: String): String {
        val root = File(path)
        val solrRoot = createDirectoryIfMissing("solr", root)
        // A .gitignore holding "*" keeps the whole generated tree out of git.
        writeFile(
            ".gitignore",
            solrRoot,
            ByteArrayInputStream("*".toByteArray())
        )
        writeFile(
            "solr.xml",
            solrRoot,
            Search::class.java.getResourceAsStream("/solr/solr.xml")
        )
        val contentDirectory = createDirectoryIfMissing("content", solrRoot)
        writeFile(
            "core.properties",
            contentDirectory,
            Search::class.java.getResourceAsStream("/solr/conf/content/core.properties")
        )
        val contentConfDirectory = createDirectoryIfMissing("conf", contentDirectory)
        // The data directory goes under conf, not beside it.
        createDirectoryIfMissing("data", contentConfDirectory)
        for (filename in CONTENT_CONF_FILES) {
            writeFile(
                filename,
                contentConfDirectory,
                Search::class.java.getResourceAsStream("/solr/conf/content/conf/$filename")
            )
        }
        val langDirectory = createDirectoryIfMissing("lang", contentConfDirectory)
        for (filename in LANG_FILES) {
            writeFile(
                filename,
                langDirectory,
                Search::class.java.getResourceAsStream("/solr/conf/content/conf/lang/${filename}")
            )
        }
        // This is the path of the solr directory, not of the given path.
        return solrRoot.absolutePath
    }

    private fun createDirectoryIfMissing(directoryName: String, parent: File?): File {
        // A null parent resolves the name against the working directory.
        val directory = if (parent == null) File(directoryName) else File(parent.absolutePath, directoryName)
        if (!directory.exists()) {
            // The result of mkdir is ignored and it creates no missing parents, so a failure shows
            // up only when a file is later written into the directory.
            directory.mkdir()
        }
        return directory
    }

    private fun writeFile(filename: String, directory: File, input: InputStream) {
        val outputWriter = FileOutputStream(File(directory.absolutePath, filename))
        // The use blocks close both streams even when the copy throws; the target file is
        // truncated and replaced whole.
        input.use { inputStream -> outputWriter.use { output -> inputStream.copyTo(output) } }
    }
}
