/*
 * Holds the single relay session for the process and controls its start, stop and restart against
 * a given server. All writes to the shared field happen while holding LOCK. The volatile field
 * lets current, isHosting and ownsActiveSession read it without the lock. A session is tied to the
 * server it was created for, so calls about another world keep a live session running. Once
 * stopIfOwns has cleared the field, a new one can be started.
 */
package link.e4all;

import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;

import link.e4all.voice.HostVoiceNegotiator;

import net.minecraft.server.MinecraftServer;

public final class SessionManager {
   private static final Object LOCK = new Object();
   private static volatile QuiclimeSession session = null;

   private SessionManager() {
   }

   public static QuiclimeSession current() {
      return session;
   }

   public static boolean isHosting(MinecraftServer server) {
      // The field is copied to a local first, so a concurrent clear cannot null it between the
      // check and the call.
      QuiclimeSession s = session;
      return s != null && s.ownsServer(server);
   }

   public static boolean ownsActiveSession(MinecraftServer server) {
      QuiclimeSession s = session;
      // Returns true when no session exists, not only when this server owns it.
      return s == null || s.ownsServer(server);
   }

   public static boolean startForServer(ChannelHandler childHandler, EventLoopGroup group, MinecraftServer server, int localPort) {
      synchronized (LOCK) {
         QuiclimeSession existing = session;
         // A session for the same server that is starting or started is kept, and false tells the
         // caller nothing new began.
         if (existing != null && existing.ownsServer(server)
            && (existing.state == QuiclimeSession.State.STARTING || existing.state == QuiclimeSession.State.STARTED)) {
            E4allClient.LOGGER.info("e4all: relay session already active for this world (state: {}), keeping it", existing.state);
            return false;
         } else {
            if (existing != null) {
               E4allClient.LOGGER
                  .info(
                     "e4all: dropping stale relay session (state: {}, owns this world: {}), starting the new one",
                     existing.state,
                     existing.ownsServer(server)
                  );
               // The field is cleared before stop, so lock-free readers no longer see the old
               // session while it shuts down.
               session = null;
               existing.stop();
            }

            QuiclimeSession created = new QuiclimeSession(childHandler, group, server, localPort);
            session = created;
            E4allClient.LOGGER.info("e4all: starting a relay session for the current world ({})", ServerStartupTracker.describe(server));

            // The timeout stays 0 if the config read fails; here it is only logged.
            long readyTimeout = 0L;
            try {
               readyTimeout = Config.INSTANCE.loginReadyTimeoutMs.value();
            } catch (Throwable ignored) {
            }

            E4allClient.LOGGER
               .info(
                  "e4all: guest logins are admitted once this world is ticking, owns the tunnel and has a player in it (login ready timeout: {} ms)",
                  readyTimeout
               );
            created.startAsync();
            return true;
         }
      }
   }

   public static void stopIfOwns(MinecraftServer server, String stopReason, String keepReason) {
      synchronized (LOCK) {
         QuiclimeSession current = session;
         if (current == null) {
            return;
         } else if (!current.ownsServer(server)) {
            // A session owned by another server is removed only once it has stopped; a live one is
            // left running.
            if (current.state == QuiclimeSession.State.STOPPED) {
               session = null;
            } else if (keepReason != null) {
               E4allClient.LOGGER.info(keepReason);
            }
         } else {
            if (current.state != QuiclimeSession.State.STOPPED) {
               if (stopReason != null) {
                  E4allClient.LOGGER.info(stopReason);
               }

               current.stop();
            }

            // The field is cleared even when the session had already stopped, and waiters on LOCK
            // are then woken.
            session = null;

            try {
               HostVoiceNegotiator.INSTANCE.stop();
            } catch (Throwable ignored) {
            }

            LOCK.notifyAll();
         }
      }
   }

   /**
    * The stopped session is left in the field, so restartCurrent can later rebuild it from the
    * same handler, group, server and port.
    */
   public static boolean stopCurrent() {
      synchronized (LOCK) {
         QuiclimeSession current = session;
         if (current != null && current.state != QuiclimeSession.State.STOPPED) {
            current.stop();

            try {
               HostVoiceNegotiator.INSTANCE.stop();
            } catch (Throwable ignored) {
            }

            return true;
         } else {
            return false;
         }
      }
   }

   public static boolean restartCurrent() {
      synchronized (LOCK) {
         QuiclimeSession current = session;
         if (current == null) {
            return false;
         } else {
            // Its settings are read before stopping, so a restart also works on a session that has
            // already stopped.
            ChannelHandler rawHandler = current.handler;
            EventLoopGroup group = current.group;
            MinecraftServer owner = current.ownerServer();
            int port = current.localPort();
            if (current.state != QuiclimeSession.State.STOPPED) {
               current.stopSync();
            }

            QuiclimeSession restarted = new QuiclimeSession(rawHandler, group, owner, port);
            session = restarted;
            restarted.startAsync();
            return true;
         }
      }
   }
}
