/*
 * Combines TableRendererComponent and EditorComponent into one type with no members of its own.
 */
package org.jallerex.utils.swing;

public interface RendererEditorComponent extends TableRendererComponent, EditorComponent {
}
