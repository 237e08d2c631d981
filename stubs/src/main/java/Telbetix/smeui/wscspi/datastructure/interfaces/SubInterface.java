// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.datastructure.interfaces;

/** A subsection of a web-service section: its variables, message fields and methods. */
public interface SubInterface {

	String getId();

	String getName();

	SubConfInterface getConf();

	SubMessageInterface getMessage();

	SubMetInterface getMet();
}
