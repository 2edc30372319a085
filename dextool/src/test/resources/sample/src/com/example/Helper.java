/*
 * Stores the given name statically, then runs Worker on the name's length.
 */
package com.example;
public class Helper {
    static String name;
    static void init(String n) { name = n; new Worker().work(n.length()); }
}
