/*
 * Clientbound message telling a client that a sort finished. It carries the main chest's block
 * position packed into a long and the number of moved items. The codec writes the long as a fixed
 * 8 bytes followed by the count as a VarInt, and reads them back in that same order.
 */
package prilano.storage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SortResultPayload(long mainChestPos, int movedItems) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SortResultPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath(DanielsStorage.MOD_ID, "sort_result")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SortResultPayload> STREAM_CODEC = StreamCodec.of(
            SortResultPayload::writeSortResultPayload,
            SortResultPayload::readSortResultPayload
    );

    @Override
    public CustomPacketPayload.Type<SortResultPayload> type() {
        return TYPE;
    }

    private static void writeSortResultPayload(RegistryFriendlyByteBuf buf, SortResultPayload payload) {
        buf.writeLong(payload.mainChestPos);
        // A VarInt keeps small counts to one or two bytes; a negative count would take the full
        // five bytes.
        buf.writeVarInt(payload.movedItems);
    }

    private static SortResultPayload readSortResultPayload(RegistryFriendlyByteBuf buf) {
        return new SortResultPayload(buf.readLong(), buf.readVarInt());
    }
}
