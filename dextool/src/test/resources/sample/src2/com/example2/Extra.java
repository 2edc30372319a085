/*
 * Single class whose e method returns the fixed string "extra".
 */
package com.example2;
public class Extra { public String e() { return "extra"; } }
