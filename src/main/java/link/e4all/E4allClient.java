/*
 * The mod's start: the Fabric client entrypoint. It installs the translation fallback, begins
 * fetching the natives, registers the voice control channel on whichever loader is present, and
 * adds the client command "e4all stop" that the hosted-world chat box's stop button runs.
 */
package link.e4all;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.e4all.natives.DesktopNatives;
import link.e4all.voice.VoiceControl;

public final class E4allClient implements ClientModInitializer {
   public static final Logger LOGGER = LoggerFactory.getLogger("e4all");

   @Override
   public void onInitializeClient() {
      E4allTranslations.ensureInstalled();
      DesktopNatives.prepare();
      VoiceControl.register();
      ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
         ClientCommandManager.literal("e4all").then(
            ClientCommandManager.literal("stop").executes(context -> SessionManager.stopCurrent() ? 1 : 0)
         )
      ));
   }
}
