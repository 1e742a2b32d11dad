// Stand-in for the host: FML's server-stopping event.
package cpw.mods.fml.common.event;

public class FMLServerStoppingEvent {
}
