// Stand-in for Minecraft's living entity: whatever can place a block.
package net.minecraft.world.entity;

/**
 * Empty here; Minecraft's living entity carries health, effects and more.
 */
public abstract class LivingEntity {
}
