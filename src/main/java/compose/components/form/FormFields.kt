/*
 * Form fields that a Settings screen can target; Proxy is the only one.
 */
package compose.components.form

enum class FormFields { Proxy }
