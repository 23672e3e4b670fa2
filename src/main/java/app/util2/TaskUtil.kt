package app.util2

/**
 * Misc. utilities for tasks.
 */
object TaskUtil {
  /** Returns the default description, which is always empty. */
  val defaultDescription: String get() = ""

  /** Returns the default label, which is always empty. */
  val defaultLabel: String get() = ""

  /**
   * Accepts any non-null [task]; no further checks are done.
   */
  fun checkTask(task: Any) {
  }
}
