// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.interaction.interfaces;

/** An event a web-service plug-in reports for a subsection. */
public interface SPIWsCEventInterface {

	String getSourceSubId();
}
