/*
 * Runs three calls against a running httpbin host: a parsed GET with a query, a GET through basic
 * auth, and a JSON-headed POST, printing each reply.
 */
package kim.jeonghyeon.springlibrary

import kim.jeonghyeon.springlibrary.client.BaseRestTemplate
import kim.jeonghyeon.springlibrary.client.interceptor.BasicAuthInterceptor

/** Example against httpbin; the argument is its host, such as 127.0.0.1:8077. */
fun main(args: Array<String>) {
    // The host must be passed as the first argument; with none, args[0] throws.
    val host = args[0]
    println(BaseRestTemplate.parse<Map<*, *>>("http://$host/get", query = mapOf("name" to "kim jeonghyeon")).get())
    println(BaseRestTemplate(host = host, path = "/basic-auth/{user}/{passwd}", pathVariables = arrayOf("user", "pw"),
        responseClass = Map::class.java, authInterceptor = BasicAuthInterceptor("user", "pw")).get())
    println(BaseRestTemplate(host = host, path = "/post", responseClass = Map::class.java,
        query = mapOf("name" to "kim")).withJsonHeader().post())
}
