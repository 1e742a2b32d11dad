// Stand-in for the host: FML's server-started event.
package cpw.mods.fml.common.event;

public class FMLServerStartedEvent {
}
