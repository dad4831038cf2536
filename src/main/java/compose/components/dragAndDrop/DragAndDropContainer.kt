/*
 * Reorders a column of equal-height rows by dragging. DragInfo, passed to DragTarget rows through
 * LocalDragInfo, holds the drag state. While a drag runs, the container draws the dragged content
 * at its offset above the rows. When dragging turns false, the row under the drop point is passed
 * to onMove.
 */
package compose.components.dragAndDrop

import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.*

enum class DragDirection { Up, Down, None }

class DragInfo {
  var dragging by mutableStateOf(false)
  var draggable by mutableStateOf<@Composable () -> Unit>({})
  var draggableSize by mutableStateOf(IntSize.Zero)
  var draggableOffset by mutableStateOf(Offset.Zero)
  var pointerOffset = Offset.Zero
  var fromIndex = -1
  var direction = DragDirection.None
  var delta = 0f
}

val LocalDragInfo = compositionLocalOf { DragInfo() }

// For a column of DragTarget rows of one height
@Composable
fun DragAndDropContainer(count: Int, onMove: (from: Int, to: Int) -> Unit, content: @Composable () -> Unit) = with(remember { DragInfo() }) {
  var origin by remember { mutableStateOf(Offset.Zero) }
  LaunchedEffect(dragging) {
    if (!dragging && fromIndex >= 0) {
      // The drop y, taken relative to the container, is divided by row height and clamped; e.g.
      // offsets 200 and 20, top 0 and height 40 give 5, clamped to 2 for three rows.
      onMove(fromIndex, ((draggableOffset.y + pointerOffset.y - origin.y) / draggableSize.height).toInt().coerceIn(0, count - 1))
      fromIndex = -1
    }
  }
  CompositionLocalProvider(LocalDragInfo provides this) {
    Box(Modifier.onGloballyPositioned { origin = it.localToWindow(Offset.Zero) }) {
      content()
      if (dragging) Box(Modifier.offset { (draggableOffset - origin).round() }) { draggable() }
    }
  }
}
