/*
 * Overrides attachBaseContext to call the parent, then initialize Helper with "app".
 */
package com.example;
public class App extends android.app.Application {
    @Override protected void attachBaseContext(android.content.Context base) { super.attachBaseContext(base); Helper.init("app"); }
}
