/*
 * Adds a tray icon when the platform supports one. Each click stores its screen location before
 * calling onClick, so withLocation inside the handler sees it. Without tray support no click ever
 * arrives, and withLocation does nothing.
 */
package unnamed

import java.awt.*
import java.awt.TrayIcon as AwtTrayIcon
import java.awt.event.*
import javax.imageio.ImageIO

class TrayIcon(onClick: TrayIcon.() -> Unit) {
  private var location: Point? = null

  init {
    if (SystemTray.isSupported()) {
      val icon = AwtTrayIcon(ImageIO.read(TrayIcon::class.java.getResource("/tray.png")), "Toolbox")
      icon.isImageAutoSize = true
      icon.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          location = e.locationOnScreen
          onClick()
        }
      })
      SystemTray.getSystemTray().add(icon)
    }
  }

  fun withLocation(action: (Point) -> Unit) = location?.let(action)
}
