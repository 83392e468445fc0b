// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class LogEntry {
    private int level;
    private String message;
    public LogEntry() {}
    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    public String getMessage() { return message; }
    public void setMessage(String v) { message = v; }
}
