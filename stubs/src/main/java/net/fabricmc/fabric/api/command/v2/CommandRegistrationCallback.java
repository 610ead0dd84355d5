// Stand-in for Fabric API's CommandRegistrationCallback (not the real API): fired by the server
// with its command dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

@FunctionalInterface
public interface CommandRegistrationCallback {

    Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess, environment) ->
            listeners.forEach(l -> l.register(dispatcher, registryAccess, environment)));

    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registryAccess,
                  Commands.CommandSelection environment);
}
