/*
 * Stand-in for the game's client (the game is not served): the one client of the process, with
 * its language manager, its chat, the local player as the integrated server sees it, and the
 * clipboard. handleChatClick does what clicking a piece of chat does: RUN_COMMAND drops the
 * leading "/" and runs the command through a command dispatcher that every registered client
 * command callback fills (built afresh per click, so it holds every callback registered so far;
 * an unknown command is reported in chat as the game does), COPY_TO_CLIPBOARD sets the clipboard.
 */
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
   private static final Minecraft INSTANCE = new Minecraft();

   public final Gui gui = new Gui();
   public ServerPlayer player;

   private final LanguageManager languageManager = new LanguageManager();
   // Nothing reads from the source of a client command in the mod, so it carries nothing.
   private final FabricClientCommandSource commandSource = new FabricClientCommandSource() {
   };
   private volatile String clipboard = "";

   private Minecraft() {
   }

   public static Minecraft getInstance() {
      return INSTANCE;
   }

   public LanguageManager getLanguageManager() {
      return this.languageManager;
   }

   public String getClipboard() {
      return this.clipboard;
   }

   public void handleChatClick(ClickEvent event) {
      switch (event.getAction()) {
         case COPY_TO_CLIPBOARD -> this.clipboard = event.getValue();
         case RUN_COMMAND -> {
            String command = event.getValue().startsWith("/") ? event.getValue().substring(1) : event.getValue();
            CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
            try {
               dispatcher.execute(command, this.commandSource);
            } catch (CommandSyntaxException e) {
               this.gui.getChat().addMessage(Component.literal(e.getMessage()));
            }
         }
      }
   }
}
