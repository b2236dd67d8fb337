/*
 * A message with a lifetime in milliseconds. The constructor starts the countdown, show restarts
 * it from the current time, and hasExpired turns true once the clock passes expiresAt.
 */
package net.ixtalio.api;

public class Toast {
    private String message = "";
    private long expiresAt = 0;
    private long duration = 0;

    public Toast(String message, long duration) {
        this.message = message;
        this.duration = duration;
        show();
    }
    
    public void show() {
        expiresAt = System.currentTimeMillis() + duration;
    }
    
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean hasExpired() {
        if (System.currentTimeMillis() > expiresAt) {
            return true;
        } else {
            return false;
        }
    }
}
