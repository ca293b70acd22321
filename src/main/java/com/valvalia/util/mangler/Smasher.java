/*
 * Shortens a name toward maxLength before Mangler adds any uniqueness suffix.
 */
package com.valvalia.util.mangler;

public interface Smasher
{
    String smash(String value, int maxLength);
}
