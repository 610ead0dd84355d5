// Stand-in for Minecraft's PermissionSet (not the real game): a source's permission level.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {

    public boolean hasPermission(int permission) {
        return level >= permission;
    }
}
