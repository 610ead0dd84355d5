// Stand-in for Minecraft's CommandSourceStack (not the real game): who runs a command, and where
// its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {

    private final PermissionSet permissions;
    private final Consumer<String> output;

    public CommandSourceStack(PermissionSet permissions, Consumer<String> output) {
        this.permissions = permissions;
        this.output = output;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sendSystemMessage(message.get());
    }

    public void sendSystemMessage(Component message) {
        output.accept(message.getString());
    }
}
