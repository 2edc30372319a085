/*
 * x appends Unrelated's a() result to "x"; y returns "y" alone.
 */
package com.example;
public class Other {
    public String x() { return "x" + new Unrelated().a(); }
    public String y() { return "y"; }
}
