// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.interaction.interfaces;

/** A field event: variable values read from a subsection, with a quality. */
public interface SPIIoTEventInterface extends SPIIoTMessageInterface {

	Integer getQuality();
}
