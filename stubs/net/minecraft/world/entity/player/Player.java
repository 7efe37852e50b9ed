// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Entity {
    private static final double RAY_STEP = 0.01;
    private final UUID uuid;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private boolean shiftKeyDown;
    private boolean usingItem;
    private Vec3 lookDirection = new Vec3(0.0, 0.0, -1.0);

    protected Player(Level level, UUID uuid) {
        super(EntityType.PLAYER, level);
        this.uuid = uuid;
    }

    public abstract void sendSystemMessage(Component message);

    public UUID getUUID() {
        return uuid;
    }

    public boolean isSpectator() {
        return false;
    }

    public float getEyeHeight() {
        return 1.62f;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }

    /** Only the main hand is held in this host; a changed item ends its use. */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (!ItemStack.isSameItemSameComponents(mainHandItem, stack)) {
            usingItem = false;
        }
        mainHandItem = stack;
    }

    public void startUsingItem(InteractionHand hand) {
        usingItem = !mainHandItem.isEmpty();
    }

    public boolean isUsingItem() {
        return usingItem;
    }

    public void stopUsingItem() {
        usingItem = false;
    }

    public void lookAt(Vec3 target) {
        lookDirection = target.subtract(position().add(0.0, getEyeHeight(), 0.0)).normalize();
    }

    /** A ray from the eyes along the look direction: the first block that is not air, within the distance. */
    public HitResult pick(double distance, float partialTicks, boolean includeFluids) {
        Vec3 eyes = position().add(0.0, getEyeHeight(), 0.0);
        for (double travelled = 0.0; travelled <= distance; travelled += RAY_STEP) {
            Vec3 point = eyes.add(lookDirection.scale(travelled));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!level().getBlockState(pos).isAir()) {
                return new BlockHitResult(pos);
            }
        }
        return new HitResult();
    }
}
