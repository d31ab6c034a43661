/*
 * Single-method logging contract that takes a tag, a message and a throwable.
 */
package app.net.url;

public interface Logger {
   
    public void log(String tag, String msg, Throwable throwable);
}
