/*
 * Minimal Application subclass of Context whose attachBaseContext does nothing.
 */
package android.app;
public class Application extends android.content.Context { protected void attachBaseContext(android.content.Context base) {} }
