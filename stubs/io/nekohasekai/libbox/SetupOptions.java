// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    private boolean fixAndroidStack;
    private int logMaxLines;
    private boolean debug;
    private String crashReportSource;
    private String appVersion;
    private String appMarketingVersion;
    private boolean oomKillerEnabled;
    private boolean oomKillerDisabled;
    private long oomMemoryLimit;
    private boolean powerReportEnabled;
    private String platformMetadata;
    public SetupOptions() {}
    public String getBasePath() { return basePath; }
    public void setBasePath(String v) { basePath = v; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String v) { workingPath = v; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String v) { tempPath = v; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
    public int getLogMaxLines() { return logMaxLines; }
    public void setLogMaxLines(int v) { logMaxLines = v; }
    public boolean getDebug() { return debug; }
    public void setDebug(boolean v) { debug = v; }
    public String getCrashReportSource() { return crashReportSource; }
    public void setCrashReportSource(String v) { crashReportSource = v; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String v) { appVersion = v; }
    public String getAppMarketingVersion() { return appMarketingVersion; }
    public void setAppMarketingVersion(String v) { appMarketingVersion = v; }
    public boolean getOomKillerEnabled() { return oomKillerEnabled; }
    public void setOomKillerEnabled(boolean v) { oomKillerEnabled = v; }
    public boolean getOomKillerDisabled() { return oomKillerDisabled; }
    public void setOomKillerDisabled(boolean v) { oomKillerDisabled = v; }
    public long getOomMemoryLimit() { return oomMemoryLimit; }
    public void setOomMemoryLimit(long v) { oomMemoryLimit = v; }
    public boolean getPowerReportEnabled() { return powerReportEnabled; }
    public void setPowerReportEnabled(boolean v) { powerReportEnabled = v; }
    public String getPlatformMetadata() { return platformMetadata; }
    public void setPlatformMetadata(String v) { platformMetadata = v; }
}
