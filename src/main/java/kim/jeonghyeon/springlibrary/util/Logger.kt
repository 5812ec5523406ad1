/*
 * Writes messages at debug level to one shared SLF4J logger.
 */
package kim.jeonghyeon.springlibrary.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory

val logger: Logger = LoggerFactory.getLogger("Logger")

fun log(message: String?) {
    logger.debug(message)
}
