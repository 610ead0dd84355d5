// Stand-in for Minecraft's Permissions (not the real game): permission levels.
package net.minecraft.server.permissions;

public final class Permissions {

    public static final int COMMANDS_GAMEMASTER = 2;
    public static final int COMMANDS_OWNER = 4;

    private Permissions() {}
}
