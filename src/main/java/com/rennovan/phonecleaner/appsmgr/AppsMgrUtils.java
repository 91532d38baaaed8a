/*
 * Declares an empty final utility class with no members.
 */
package com.rennovan.phonecleaner.appsmgr;

public final class AppsMgrUtils {
}
