/*
 * Tests BaseRestTemplate by binding a MockRestServiceServer to each template, so the requests a
 * template really sends are matched without a network. Each test sets expectations, calls get or
 * post, then verify, so a missing or unmatched request fails. Cases cover URI building, JSON post
 * bodies, basic auth, parsing a full URL and URI logging.
 */
package kim.jeonghyeon.springlibrary.client

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import kim.jeonghyeon.springlibrary.client.interceptor.BasicAuthInterceptor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.slf4j.LoggerFactory
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.test.web.client.ExpectedCount.twice
import org.springframework.test.web.client.MockRestServiceServer
import org.springframework.test.web.client.match.MockRestRequestMatchers.content
import org.springframework.test.web.client.match.MockRestRequestMatchers.header
import org.springframework.test.web.client.match.MockRestRequestMatchers.method
import org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo
import org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess

class BaseRestTemplateTest {
    private val reply = """{"ok":true}"""

    /**
     * Binding must come before get or post, since only requests made after it reach the mock
     * server.
     */
    private fun serve(template: BaseRestTemplate<*>) = MockRestServiceServer.bindTo(template).build()

    /**
     * Only fits templates whose responseClass yields a Map, since the reply must equal mapOf(ok to
     * true).
     */
    private fun assertGetsJsonReplyFrom(url: String, template: BaseRestTemplate<*>) {
        val server = serve(template)
        server.expect(requestTo(url)).andRespond(withSuccess(reply, MediaType.APPLICATION_JSON))
        assertEquals(mapOf("ok" to true), template.get())
        server.verify()
    }

    @Test
    fun getBuildsUriAndParsesReply() {
        // Path variable 7 fills {id}, the space in "a b" is encoded as %20, and the null-valued
        // flag becomes a bare key with no equals sign.
        assertGetsJsonReplyFrom("http://example.com/users/7?q=a%20b&flag", BaseRestTemplate(host = "example.com",
            path = "/users/{id}", pathVariables = arrayOf("7"), responseClass = Map::class.java,
            query = mapOf("q" to "a b", "flag" to null)))
    }

    @Test
    fun postSendsQueryAsJsonBody() {
        val template = BaseRestTemplate(host = "example.com", path = "/post", responseClass = String::class.java,
            query = mapOf("name" to "kim")).withJsonHeader()
        val server = serve(template)
        server.expect(requestTo("http://example.com/post")).andExpect(method(HttpMethod.POST))
            .andExpect(content().contentType(MediaType.APPLICATION_JSON))
            .andExpect(content().json("""{"name":"kim"}""", true))
            .andRespond(withSuccess(reply, MediaType.APPLICATION_JSON))
        assertEquals(reply, template.post())
        server.verify()
        // A second withJsonHeader on the same template throws with this message, so the header can
        // be set only once.
        assertEquals("header is already set", assertThrows<RuntimeException> { template.withJsonHeader() }.message)
    }

    @Test
    fun basicAuthIsAddedOnceAndKeepsGivenAuthorization() {
        val auth = BasicAuthInterceptor("a", "b")
        val template = BaseRestTemplate(host = "example.com", path = "/auth", responseClass = String::class.java,
            authInterceptor = auth)
        val server = serve(template)
        // twice() with one header matcher makes both gets carry the same Basic value expected for
        // credentials a and b.
        server.expect(twice(), header("Authorization", "Basic YTpi")).andRespond(withSuccess())
        template.get()
        template.get()
        server.verify()
        // After two calls the interceptor list still holds only auth, so get does not add it again
        // each time.
        assertEquals(listOf(auth), template.interceptors)

        val given = HttpHeaders().apply { setBearerAuth("token") }
        val posting = BaseRestTemplate(host = "example.com", responseClass = String::class.java,
            authInterceptor = auth, header = given)
        val postServer = serve(posting)
        // The given Bearer header must win over the interceptor's Basic value on post.
        postServer.expect(header("Authorization", "Bearer token")).andRespond(withSuccess())
        posting.post()
        postServer.verify()
    }

    @Test
    fun parseKeepsPortAndUsesQueryMap() {
        // The URL's own query x=1 and its fragment are dropped, the port stays, and the query map
        // supplies y=2.
        assertGetsJsonReplyFrom("http://example.com:8080/items?y=2",
            BaseRestTemplate.parse<Map<*, *>>("http://example.com:8080/items?x=1#top", query = mapOf("y" to 2)))
    }

    @Test
    fun getLogsUriAtDebug() {
        // Captures the DEBUG output of the logger named Logger in a list.
        val appender = ListAppender<ILoggingEvent>().apply { start() }
        (LoggerFactory.getLogger("Logger") as Logger).apply { level = Level.DEBUG; addAppender(appender) }
        val template = BaseRestTemplate(host = "example.com", path = "/log", responseClass = String::class.java)
        serve(template).expect(requestTo("http://example.com/log")).andRespond(withSuccess())
        template.get()
        // single() fails if get logs zero or more than one event on that logger.
        val event = appender.list.single()
        assertEquals(Level.DEBUG to "[URI]http://example.com/log", event.level to event.formattedMessage)
    }
}
