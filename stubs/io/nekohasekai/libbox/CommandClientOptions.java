// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class CommandClientOptions {
    private final List<Integer> commands = new ArrayList<>();
    private long statusInterval;

    public CommandClientOptions() {}

    public void addCommand(int command) { commands.add(command); }

    public List<Integer> getCommands() { return commands; }

    public long getStatusInterval() { return statusInterval; }

    public void setStatusInterval(long v) { statusInterval = v; }
}
