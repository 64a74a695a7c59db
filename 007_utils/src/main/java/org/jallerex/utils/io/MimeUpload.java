/*
 * Declares an empty class with no members and no behavior.
 */
package org.jallerex.utils.io;

public class MimeUpload {
}
