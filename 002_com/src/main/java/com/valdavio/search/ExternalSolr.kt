/*
 * Builds an HTTP Solr client for one core: the root URL comes from service discovery, picked by
 * whether SSL is on, and the core name is appended. The underlying HttpClient is assembled step by
 * step, adding an SSL connection pool when SSL is on and basic-auth credentials plus a
 * preemptive-auth interceptor when an auth string is given. The interceptor runs on each request
 * and reads the credentials provider that setUpBasicAuth installed, so a Basic Authorization
 * header goes out without waiting for a challenge.
 */
package com.valdavio.search

import com.valdavio.services.DiscoveryType
import com.valdavio.services.discovery
import mu.KotlinLogging
import org.apache.http.HttpException
import org.apache.http.HttpHost
import org.apache.http.HttpRequest
import org.apache.http.HttpRequestInterceptor
import org.apache.http.auth.AuthScope
import org.apache.http.auth.AuthState
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.client.CredentialsProvider
import org.apache.http.client.HttpClient
import org.apache.http.client.protocol.HttpClientContext
import org.apache.http.config.Registry
import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.auth.BasicScheme
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.apache.http.protocol.HttpContext
import org.apache.http.protocol.HttpCoreContext
import org.apache.http.ssl.SSLContexts
import org.apache.solr.client.solrj.impl.HttpSolrClient

private val logger = KotlinLogging.logger("ExternalSolr")

object ExternalSolr {
    @JvmStatic fun get_client(solrCore: String, sslEnabled: Boolean, basicAuthString: String): HttpSolrClient {
        val discoveryType =
            if (sslEnabled) DiscoveryType.SolrService
            else DiscoveryType.SolrServiceNoSsl
        val rootUrl = discovery.discoverWithDefault(discoveryType)
        // For example, root "R" and core "docs" give "R/docs"; nothing is trimmed, so a root
        // ending in "/" yields a double slash.
        val fullPath = "$rootUrl/$solrCore"

        logger.debug("Initializing external solr client with url: $fullPath")

        val builder = HttpSolrClient.Builder(fullPath)
        builder.withHttpClient(secureHttpClient(sslEnabled, basicAuthString))
        return builder.build()
    }

    private fun secureHttpClient(sslEnabled: Boolean, basicAuthString: String): HttpClient {
        val httpClientBuilder = HttpClients.custom()

        if (sslEnabled) {
            setUpSsl(httpClientBuilder)
        }

        // An empty auth string means no credentials and no interceptor are set up.
        if (basicAuthString.isNotEmpty()) {
            setUpBasicAuth(httpClientBuilder, basicAuthString)
        }

        return httpClientBuilder.build()
    }

    private fun setUpSsl(httpClientBuilder: HttpClientBuilder): HttpClientBuilder {
        // Server certificates and host names are verified against the default trust store
        val sslContext = SSLContexts.createDefault()
        val sslsf = SSLConnectionSocketFactory(sslContext)

        // Plain http stays registered, so this pool can still open non-TLS connections.
        val registry: Registry<ConnectionSocketFactory?> = RegistryBuilder.create<ConnectionSocketFactory?>()
            .register("https", sslsf)
            .register("http", PlainConnectionSocketFactory())
            .build()
        val connectionManager = PoolingHttpClientConnectionManager(registry)

        // Once a connection manager is set, HttpClientBuilder takes sockets from its registry and
        // ignores the builder-level SSL factory.
        return httpClientBuilder.setSSLSocketFactory(sslsf).setConnectionManager(connectionManager);
    }

    private fun setUpBasicAuth(httpClientBuilder: HttpClientBuilder, basicAuthString: String): HttpClientBuilder {
        // split breaks on every colon: "u:p" gives two parts, "u:p:x" gives three and is rejected,
        // and "u:" gives an empty password that is accepted.
        val usernameAndPasswordArr = basicAuthString.split(':')

        if (usernameAndPasswordArr.size != 2) {
            throw IllegalArgumentException(
                "SEARCH_SERVICE_SOLR_BASIC_AUTH has invalid format. Format must be \"<username>:<password>\""
            )
        } else {
            val (username, password) = usernameAndPasswordArr

            val provider: CredentialsProvider = BasicCredentialsProvider()
            // AuthScope.ANY matches any host and port, so the interceptor's per-host lookup finds
            // these credentials for every target.
            provider.setCredentials(
                AuthScope.ANY,
                UsernamePasswordCredentials(username, password)
            )

            // Added first so it runs before other request interceptors.
            return httpClientBuilder.setDefaultCredentialsProvider(provider).addInterceptorFirst(PreemptiveAuthInterceptor())
        }
    }

    class PreemptiveAuthInterceptor : HttpRequestInterceptor {

        override fun process(request: HttpRequest?, context: HttpContext) {
            val authState = context.getAttribute(HttpClientContext.TARGET_AUTH_STATE) as AuthState

            // Only fills in a scheme when none is set yet, leaving one already chosen for this
            // context untouched; the credentials are then sent with the first request.
            if (authState.authScheme == null) {
                val credsProvider = context
                    .getAttribute(HttpClientContext.CREDS_PROVIDER) as CredentialsProvider
                val targetHost = context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST) as HttpHost
                val credentials = credsProvider.getCredentials(
                    AuthScope(targetHost.hostName, targetHost.port)
                )
                    ?: throw HttpException("No credentials provided for preemptive authentication.")
                authState.update(BasicScheme(), credentials)
            }
        }
    }
}
