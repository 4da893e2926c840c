/*
 * The service stand-in's image challenge: draws the answer's digits as seven-segment figures (no
 * font needed) with jitter and noise lines into a PNG, returned base64-encoded. Part of StubService.
 */
package service

import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.random.Random

object Captcha {
    /** Segments a to g (bits 0 to 6) lit for each digit. */
    private val segments = intArrayOf(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F)

    fun png(answer: String): String {
        val image = BufferedImage(160, 56, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(0xEEF3FA)
        g.fillRect(0, 0, image.width, image.height)
        g.stroke = BasicStroke(1.5f)
        repeat(6) {
            g.color = Color(Random.nextInt(150, 210), Random.nextInt(150, 210), Random.nextInt(150, 210))
            g.drawLine(Random.nextInt(160), Random.nextInt(56), Random.nextInt(160), Random.nextInt(56))
        }
        answer.forEachIndexed { index, char ->
            val x = 12 + index * 29 + Random.nextInt(-3, 4)
            val y = 9 + Random.nextInt(-4, 5)
            val (w, h, t) = Triple(18, 38, 4)
            g.color = Color(Random.nextInt(20, 90), Random.nextInt(20, 90), Random.nextInt(60, 140))
            val lit = segments[char.digitToInt()]
            val bars = listOf(
                intArrayOf(x, y, w, t), intArrayOf(x + w - t, y, t, h / 2), intArrayOf(x + w - t, y + h / 2, t, h / 2),
                intArrayOf(x, y + h - t, w, t), intArrayOf(x, y + h / 2, t, h / 2), intArrayOf(x, y, t, h / 2),
                intArrayOf(x, y + (h - t) / 2, w, t),
            )
            bars.forEachIndexed { bit, (bx, by, bw, bh) -> if (lit shr bit and 1 == 1) g.fillRect(bx, by, bw, bh) }
        }
        g.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return Base64.getEncoder().encodeToString(bytes)
    }
}
