/*
 * Empty Context class that Application extends and App's method receives.
 */
package android.content;
public class Context {}
