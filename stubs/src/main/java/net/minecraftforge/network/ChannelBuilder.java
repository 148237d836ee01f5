/*
 * Stand-in for Forge's channel builder (Forge is not served): collects a channel's name, protocol
 * version and version test and builds an event channel from them.
 */
package net.minecraftforge.network;

public final class ChannelBuilder {
   private final String name;
   private int version;
   private Channel.VersionTest versionTest;

   private ChannelBuilder(String name) {
      this.name = name;
   }

   public static ChannelBuilder named(String name) {
      return new ChannelBuilder(name);
   }

   public ChannelBuilder acceptedVersions(Channel.VersionTest test) {
      this.versionTest = test;
      return this;
   }

   // Optional only matters when the other side lacks the channel; both sides are this process, so
   // it never does here.
   public ChannelBuilder optional() {
      return this;
   }

   public ChannelBuilder networkProtocolVersion(int version) {
      this.version = version;
      return this;
   }

   public EventNetworkChannel eventNetworkChannel() {
      int own = this.version;
      // As in Forge, a channel without a test of its own accepts only its exact version.
      Channel.VersionTest test = this.versionTest != null ? this.versionTest : remote -> remote == own;
      return new EventNetworkChannel(this.name, own, test);
   }
}
