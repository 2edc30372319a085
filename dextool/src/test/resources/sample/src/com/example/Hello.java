/*
 * Prints a greeting, naming the first argument if given, then Worker's result for 3.
 */
package com.example;
public class Hello {
    public static void main(String[] args) {
        String greeting = args.length > 0 ? "Hello, " + args[0] : "Hello, world";
        System.out.println(greeting);
        System.out.println(new Worker().work(3));
    }
}
