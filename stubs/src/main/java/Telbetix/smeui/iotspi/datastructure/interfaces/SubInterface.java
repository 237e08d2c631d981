// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.interfaces;

/** A subsection (one device or variable group) of a section. */
public interface SubInterface {

	String getId();

	String getName();

	SubConfInterface getConf();

	SubMessageInterface getMessage();
}
