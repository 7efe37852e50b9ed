/*
 * Client entry point. It moves each received SortResultPayload onto the client thread for
 * SortFeedbackClient and drives that class's per-tick animation. On disconnect it drops all
 * pending feedback, so no effects carry over into the next connection.
 */
package prilano.storage;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class DanielsStorageClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(
                SortResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> SortFeedbackClient.handleSortResult(payload))
        );
        ClientTickEvents.END_CLIENT_TICK.register(SortFeedbackClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> SortFeedbackClient.clear());
    }
}
