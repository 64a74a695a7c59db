/*
 * Declares BibPerson, a class with no fields or methods.
 */
package org.jallerex.richDoc.bibliography;

public class BibPerson
{
}
