/*
 * Three methods that each return their own one-letter string and call nothing.
 */
package com.example;
public class Unrelated {
    public String a() { return "a"; }
    public String b() { return "b"; }
    public String c() { return "c"; }
}
