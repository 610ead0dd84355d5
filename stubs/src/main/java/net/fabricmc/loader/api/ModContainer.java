// Stand-in for the Fabric loader's ModContainer, ModMetadata and Version (not the real loader):
// what a mod's fabric.mod.json says of it.
package net.fabricmc.loader.api;

public record ModContainer(Metadata getMetadata) {

    public record Metadata(Version getVersion) {}

    public record Version(String getFriendlyString) {}
}
