// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer;

import com.telbetix.interpreter.assignments.AssigmentExecutor;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.smea.transformer.fbk.FBKData;
import it.smea.transformer.htm.TelbetixHtm;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.form.InputPanelResponse;
import it.smea.transformer.tree.TelbetixTreeNode;

/**
 * The UI components a FUN can be shown in, each with the data structure it needs: EXB grid (table),
 * TRE tree, FBK feedback, HTM free content, INP input panel. The component is named by the FUN's
 * program (F(EXB;...)) or by its setup variable CGr (SS(CGr(EXB))); the match ignores case.
 */
public enum FunComponentType {

	EXB(TelbetixTable.class), TRE(TelbetixTreeNode.class), FBK(FBKData.class), HTM(TelbetixHtm.class),
	INP(InputPanelResponse.class);

	private final DataStructure dataStructure;

	FunComponentType(Class<? extends TelbetixDataStructure> rawType) {
		this.dataStructure = new DataStructure(rawType);
	}

	public DataStructure getDataStructure() {
		return dataStructure;
	}

	/** The component named by the program of the FUN; null when unknown. */
	public static FunComponentType getFromProgrammaInFun(String funString) {
		return byName(new FUNParser().parse(funString).getProgramma());
	}

	/** The component named by the setup variable CGr of the FUN; null when absent or unknown. */
	public static FunComponentType getFromCGrInFun(String funString) {
		return byName(AssigmentExecutor.getSetupSetupVarValue(funString, "CGr"));
	}

	private static FunComponentType byName(String name) {
		if (name != null) {
			for (FunComponentType type : values()) {
				if (type.name().equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
		}
		return null;
	}

	/** The type of a component's data structure. */
	public static class DataStructure {

		private final Class<? extends TelbetixDataStructure> rawType;

		DataStructure(Class<? extends TelbetixDataStructure> rawType) {
			this.rawType = rawType;
		}

		public Class<? extends TelbetixDataStructure> getRawType() {
			return rawType;
		}
	}
}
