/*
 * A type with no fields or methods.
 */
package com.cynorix.iptvsmarterstvbox.model;

public class PlayerListItem {
}
