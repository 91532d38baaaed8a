/*
 * Declares an empty final class with no fields or methods.
 */
package com.rennovan.phonecleaner;

public final class PlaceholderOne {

}
