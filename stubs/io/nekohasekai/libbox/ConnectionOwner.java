// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class ConnectionOwner {
    private int userId;
    private String userName;
    private StringIterator androidPackageNames;
    public ConnectionOwner() {}
    public int getUserId() { return userId; }
    public void setUserId(int v) { userId = v; }
    public String getUserName() { return userName; }
    public void setUserName(String v) { userName = v; }
    public StringIterator getAndroidPackageNames() { return androidPackageNames; }
    public void setAndroidPackageNames(StringIterator v) { androidPackageNames = v; }
}
