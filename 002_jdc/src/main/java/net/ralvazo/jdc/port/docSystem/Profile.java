/*
 * Empty class: it declares no fields or methods.
 */
package net.ralvazo.jdc.port.docSystem;

public class Profile {
}
