/*
 * Checks that the sort result payload codec writes a packed block position and a count and reads
 * them back equal.
 */
package prilano.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

class SortResultPayloadTest {
    @Test
    void codecWritesALongThenAVarIntAndReadsThemBack() {
        // The block position is packed into one long, and 300 is the moved item count.
        SortResultPayload payload = new SortResultPayload(new BlockPos(-1200, -60, 3400).asLong(), 300);
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        SortResultPayload.STREAM_CODEC.encode(out, payload);
        byte[] bytes = out.toByteArray();

        // The long takes 8 bytes; 300 exceeds 127, the largest one-byte VarInt, but fits in two
        // 7-bit groups, so the VarInt takes 2.
        assertEquals(8 + 2, bytes.length);
        SortResultPayload read = SortResultPayload.STREAM_CODEC.decode(new RegistryFriendlyByteBuf(bytes));
        assertEquals(payload, read);
    }
}
