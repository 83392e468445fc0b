/*
 * Routes a service-state change to a target chosen by an integer kind: 0 wakes a CommandSession's
 * event channel, 1 sends the snapshot as a map to a stream handler, 2 refreshes a tile service,
 * and any other value treats the target as a Context and requests tile listening only when the
 * tile component is enabled.
 */
package com.lantatra.sing_box.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lantatra.sing_box.plugin.ServiceStreamHandler;
import com.lantatra.sing_box.service.SingBoxTileService;

import kotlin.Unit;


public final class EventDispatcher {
    public final int kind;
    public final Object target;

    public EventDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void dispatch(ServiceSnapshot serviceSnapshot) {
        switch (this.kind) {
            // The target's type must match the kind, otherwise the cast throws ClassCastException.
            case 0:
                CommandSession commandSession = (CommandSession) this.target;
                commandSession.eventChannel.offer(Unit.INSTANCE);
                return;
            case 1:
                ServiceStreamHandler handler = (ServiceStreamHandler) this.target;
                handler.dispatcher.send(serviceSnapshot.toMap());
                return;
            case 2:
                SingBoxTileService singBoxTileService = (SingBoxTileService) this.target;
                singBoxTileService.refreshTile();
                return;
            default:
                Context context = (Context) this.target;
                // Only the explicit enabled state matches; the default state returned when no
                // setting was made does not, so no request is made then.
                if (context.getPackageManager().getComponentEnabledSetting(SingBoxTileService.componentName(context)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    SingBoxTileService.requestListeningState(context);
                    return;
                }
                return;
        }
    }
}
