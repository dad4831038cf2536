/*
 * Wraps content in a Box that, when enabled, can be picked up by a drag gesture and publishes that
 * drag into the shared drag state from LocalDragInfo. Layout callbacks keep the box's latest size
 * and window position. A drag start copies them, the pointer offset, the index and a renderer for
 * the dragged copy into that state. Each drag step then updates direction, delta and offset, and
 * ending or cancelling clears the dragging flag.
 */
package compose.components.dragAndDrop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.consumeAllChanges
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import kotlin.math.absoluteValue

@Composable
fun DragTarget(
    index: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (Boolean) -> Unit,
) {
    val dragInfo = LocalDragInfo.current
    var currentSize by remember { mutableStateOf(IntSize.Zero) }
    var currentOffset by remember { mutableStateOf(Offset.Zero) }
    // Remembered once, so the end and cancel callbacks share one lambda across recompositions.
    val stopDragging: () -> Unit = remember { { dragInfo.dragging = false } }

    val adjustedModifier = if (enabled) {
        modifier
            .onGloballyPositioned { layoutCoordinate ->
                currentSize = layoutCoordinate.size
                // The top-left corner in window coordinates, so the dragged copy starts where the
                // item sits.
                currentOffset = layoutCoordinate.localToWindow(Offset.Zero)
            }
            .pointerInput(index) {
                detectDragGestures(
                    onDragStart = { offset ->
                        dragInfo.dragging = true
                        dragInfo.draggable = { content(true) }
                        dragInfo.draggableSize = currentSize
                        dragInfo.draggableOffset = currentOffset
                        dragInfo.pointerOffset = offset
                        dragInfo.fromIndex = index
                    },
                    onDragEnd = stopDragging,
                    onDragCancel = stopDragging,
                    onDrag = { change, dragAmount ->
                        change.consumeAllChanges()

                        // Calculate the direction and delta of the swipe
                        val deltaY = change.position.y - change.previousPosition.y
                        dragInfo.direction = when {
                            // Example: y 120 after 110 gives deltaY 10, so Down with delta 10.
                            deltaY > 0 -> DragDirection.Down
                            deltaY < 0 -> DragDirection.Up
                            else -> DragDirection.None
                        }
                        dragInfo.delta = deltaY.absoluteValue
                        dragInfo.draggableOffset += dragAmount
                    }
                )
            }
    } else {
        // Disabled items get no position tracking and no gesture handling.
        modifier
    }
    Box(
        modifier = adjustedModifier
    ) {
        // False marks the in-place copy; the dragged copy is rendered with true.
        content(false)
    }
}
