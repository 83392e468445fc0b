/*
 * Command session whose type field picks which libbox callback does any work. Type 0 turns
 * outbound groups into maps, type 1 forwards outbound items, and type 2 forwards status counters,
 * all through an EventStreamHandler's dispatcher. Type 3 rewrites a NotificationController's
 * notification with live speeds. Other type values make these callbacks return without effect, and
 * owner is typed Object because it is cast to EventStreamHandler or NotificationController
 * depending on type.
 */
package com.lantatra.sing_box.plugin;

import android.util.Log;

import com.lantatra.sing_box.core.CommandSession;
import com.lantatra.sing_box.service.NotificationController;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;

import java.util.ArrayList;

import com.lantatra.sing_box.util.Result;
import kotlin.ResultKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class MultiStreamHandler extends CommandSession {
    /**
     * Cast according to type: EventStreamHandler for types 0 to 2, NotificationController for type
     * 3; a mismatched owner raises ClassCastException inside the callback.
     */
    public final Object owner;
    public final int type;

    /**
     * Takes type and owner directly; EventStreamHandler uses this form with type 2 for the status
     * stream.
     */
    public MultiStreamHandler(int type, Object owner) {
        super(1, false);
        this.type = type;
        this.owner = owner;
    }

    @Override // com.lantatra.sing_box.core.CommandSession
    public void onStatus(StatusMessage statusMessage) {
        switch (this.type) {
            case 2:
                ((EventStreamHandler) this.owner).dispatcher.send(MapsKt.mapOf(new Pair("uplink", statusMessage.getUplink()), new Pair("downlink", statusMessage.getDownlink()), new Pair("uplinkTotal", statusMessage.getUplinkTotal()), new Pair("downlinkTotal", statusMessage.getDownlinkTotal()), new Pair("connectionsIn", statusMessage.getConnectionsIn()), new Pair("connectionsOut", statusMessage.getConnectionsOut()), new Pair("memory", statusMessage.getMemory()), new Pair("goroutines", statusMessage.getGoroutines()), new Pair("trafficAvailable", statusMessage.getTrafficAvailable())));
                return;
            case 3:
                NotificationController notificationController = (NotificationController) this.owner;
                // Once the controller is stopped, status updates no longer touch the notification.
                if (!notificationController.stopped) {
                    // With content "Connected" the text reads "Connected · ↑ <up>/s  ↓ <down>/s",
                    // where each speed is Libbox.formatBytes of the uplink or downlink value.
                    String traffic = "\u2191 " + Libbox.formatBytes(statusMessage.getUplink()) + "/s  \u2193 "
                            + Libbox.formatBytes(statusMessage.getDownlink()) + "/s";
                    String text = notificationController.settings.content + " \u00b7 " + traffic;
                    Object result;
                    try {
                        NotificationManagerCompat notificationManager = notificationController.notificationManager;
                        NotificationCompat.Builder builder = notificationController.buildNotification();
                        builder.setContentText(text);
                        // Posting again under the same null tag and id 23308 replaces the shown
                        // notification instead of adding a new one.
                        notificationManager.notify(null, 23308, builder.build());
                        result = Result.constructor_impl(Unit.INSTANCE);
                    } catch (Throwable th) {
                        result = Result.constructor_impl(ResultKt.createFailure(th));
                    }
                    Throwable error = Result.exceptionOrNull_impl(result);
                    if (error != null) {
                        Log.v("sing_box", "update notification: " + error.getMessage());
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override // com.lantatra.sing_box.core.CommandSession
    public void onOutbounds(OutboundGroupItemIterator outboundGroupItemIterator) {
        switch (this.type) {
            case 1:
                ((EventStreamHandler) this.owner).dispatcher.send(OutboundGroupItems.toList(outboundGroupItemIterator));
                return;
            default:
                return;
        }
    }

    @Override // com.lantatra.sing_box.core.CommandSession
    public void onGroups(OutboundGroupIterator outboundGroupIterator) {
        switch (this.type) {
            case 0:
                EventDispatcher dispatcher = ((EventStreamHandler) this.owner).dispatcher;
                ArrayList groups = new ArrayList<>();
                // Null groups are skipped, and the full list is sent once after the iterator is
                // drained, so an empty iterator sends an empty list.
                while (outboundGroupIterator.hasNext()) {
                    OutboundGroup group = outboundGroupIterator.next();
                    if (group != null) {
                        groups.add(MapsKt.mapOf(new Pair("tag", group.getTag()), new Pair("type", group.getType()), new Pair("selectable", group.getSelectable()), new Pair("selected", group.getSelected()), new Pair("isExpand", group.getIsExpand()), new Pair("items", OutboundGroupItems.toList(group.getItems()))));
                    }
                }
                dispatcher.send(groups);
                return;
            default:
                return;
        }
    }

    /**
     * Sets type 0, so only onGroups forwards anything.
     */
    public MultiStreamHandler(EventStreamHandler owner) {
        super(2, true);
        this.type = 0;
        this.owner = owner;
    }

    /**
     * Sets type 1, so only onOutbounds forwards anything. The byte only selects this overload;
     * its value is ignored.
     */
    public MultiStreamHandler(EventStreamHandler owner, byte marker) {
        super(5, true);
        this.type = 1;
        this.owner = owner;
    }
}
