/*
 * Flags whether the bundled version.txt, trimmed, ends with SNAPSHOT; it is read once, on first
 * use of Build.
 */
package com.jetbrains.toolbox

object Build {
  val isSNAPSHOT = Build::class.java.getResource("/version.txt")!!.readText().trim().endsWith("SNAPSHOT")
}
