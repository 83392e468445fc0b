// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class NetworkQualityResult {
    private long downloadCapacity;
    private long uploadCapacity;
    private int downloadRPM;
    private int uploadRPM;
    private int idleLatencyMs;
    private int downloadCapacityAccuracy;
    private int uploadCapacityAccuracy;
    private int downloadRPMAccuracy;
    private int uploadRPMAccuracy;
    public NetworkQualityResult() {}
    public long getDownloadCapacity() { return downloadCapacity; }
    public void setDownloadCapacity(long v) { downloadCapacity = v; }
    public long getUploadCapacity() { return uploadCapacity; }
    public void setUploadCapacity(long v) { uploadCapacity = v; }
    public int getDownloadRPM() { return downloadRPM; }
    public void setDownloadRPM(int v) { downloadRPM = v; }
    public int getUploadRPM() { return uploadRPM; }
    public void setUploadRPM(int v) { uploadRPM = v; }
    public int getIdleLatencyMs() { return idleLatencyMs; }
    public void setIdleLatencyMs(int v) { idleLatencyMs = v; }
    public int getDownloadCapacityAccuracy() { return downloadCapacityAccuracy; }
    public void setDownloadCapacityAccuracy(int v) { downloadCapacityAccuracy = v; }
    public int getUploadCapacityAccuracy() { return uploadCapacityAccuracy; }
    public void setUploadCapacityAccuracy(int v) { uploadCapacityAccuracy = v; }
    public int getDownloadRPMAccuracy() { return downloadRPMAccuracy; }
    public void setDownloadRPMAccuracy(int v) { downloadRPMAccuracy = v; }
    public int getUploadRPMAccuracy() { return uploadRPMAccuracy; }
    public void setUploadRPMAccuracy(int v) { uploadRPMAccuracy = v; }
}
