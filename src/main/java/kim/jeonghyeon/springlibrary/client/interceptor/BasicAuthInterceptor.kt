/*
 * Adds HTTP Basic authentication to each request sent by a RestTemplate it is registered on. When
 * no Authorization header is present, it sets one that holds "username:password" in Base64, then
 * passes the request and body on down the execution chain. An existing Authorization header is
 * left as it is.
 */
package kim.jeonghyeon.springlibrary.client.interceptor

import org.apache.tomcat.util.codec.binary.Base64
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestExecution
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.http.client.ClientHttpResponse

class BasicAuthInterceptor(private val username: String, private val password: String): ClientHttpRequestInterceptor {
    override fun intercept(
        request: HttpRequest,
        body: ByteArray,
        execution: ClientHttpRequestExecution
    ): ClientHttpResponse {
        val headers = request.headers
        if (!headers.containsKey("Authorization")) {
            val userPassBytes = "$username:$password".toByteArray()
            headers["Authorization"] = "Basic ${String(Base64.encodeBase64(userPassBytes))}"
        }

        return execution.execute(request, body)
    }
}
