/*
 * Builds a URL from a scheme, a host, an optional path with template variables and a query map,
 * then sends one GET or POST through the inherited RestTemplate and converts the response to
 * responseClass. The companion parse splits a URL string into these parts. In get the query map
 * becomes URL query parameters, while in post it is sent as the request body with any header set
 * beforehand by withJsonHeader. The optional auth interceptor is registered on the first request.
 */
package kim.jeonghyeon.springlibrary.client

import java.net.URL

import kim.jeonghyeon.springlibrary.client.interceptor.BasicAuthInterceptor
import kim.jeonghyeon.springlibrary.util.log

import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.web.client.RestTemplate
import org.springframework.web.util.UriComponentsBuilder

class BaseRestTemplate<T> (
    private val scheme: String = "http",
    private val host: String,
    private val path: String? = null,
    private val pathVariables: Array<String> = arrayOf(),
    private val responseClass: Class<T>,
    private val query: Map<String, Any?>? = mapOf(),
    private val authInterceptor: BasicAuthInterceptor? = null,
    private var header: HttpHeaders? = null
) : RestTemplate() {
    companion object {
        inline fun <reified T> parse(
            urlString: String,
            query: Map<String, Any?> = mapOf(),
            authInterceptor: BasicAuthInterceptor? = null,
            header: HttpHeaders? = null
        ): BaseRestTemplate<T> {
            // Query string and fragment of urlString are not carried over: the query map is the query.
            val url = URL(urlString)
            return BaseRestTemplate(
                scheme = url.protocol,
                host = if (url.port == -1) url.host else "${url.host}:${url.port}",
                path = url.path,
                responseClass = T::class.java,
                query = query,
                authInterceptor = authInterceptor,
                header = header
            )
        }
    }

    fun get(): T? {
        val builder = UriComponentsBuilder.newInstance()
        builder.scheme(scheme)
        builder.host(host)
        path?.let { builder.path(it) }
        query?.entries?.forEach { entry ->
            builder.queryParam(entry.key, entry.value)
        }

        // Placeholders such as {id} are filled from pathVariables in order, so path /users/{id}
        // with pathVariables ["7"] yields /users/7.
        val uriComponents = builder.buildAndExpand(*pathVariables)
        // The membership check stops repeated calls on one instance from adding the same
        // interceptor again.
        if (authInterceptor != null && authInterceptor !in this.interceptors) {
            this.interceptors.add(authInterceptor)
        }
        
        val uri = uriComponents.toUriString()
        log("[URI]$uri")
        return this.getForObject(uri, responseClass)
    }

    fun post(): T? {
        val builder = UriComponentsBuilder.newInstance()
        builder.scheme(scheme)
        builder.host(host)
        path?.let { builder.path(it) }
        
        val uriComponents = builder.buildAndExpand(*pathVariables)
        if (authInterceptor != null && authInterceptor !in this.interceptors) {
            this.interceptors.add(authInterceptor)
        }

        // The query map becomes the request body, and a null query throws a NullPointerException
        // at this point.
        val request = query!!.let { if (this.header == null) HttpEntity<Any?>(it) else HttpEntity(it, header) }
        val uri = uriComponents.toUriString()
        log("[URI]$uri")
        return this.postForObject(uri, request, responseClass)
    }

    /**
     * Call this before post so the JSON content type applies to the body. It throws if a header
     * already exists, whether from an earlier call or from the constructor.
     */
    fun withJsonHeader(): BaseRestTemplate<T> {
        if (this.header != null) {
            throw RuntimeException("header is already set")
        }
        header = HttpHeaders()
        header?.contentType = MediaType.APPLICATION_JSON
        return this
    }
}
