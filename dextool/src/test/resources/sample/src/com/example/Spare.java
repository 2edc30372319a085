/*
 * Each method builds on the previous: c upper-cases b, b trims a's result.
 */
package com.example;
public class Spare {
    public String a() { return "a" + hashCode(); }
    public String b() { return a().trim(); }
    public String c() { return b().toUpperCase(); }
}
