// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.interfaces;

/** The hosting framework, as handed to {@code SezInterface.init}; the project only passes it along. */
public interface SPIWsCFrameworkInterface {
}
