package com.telbetix.gateway.resource.service;

import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.interpreter.assignments.AssigmentExecutor;
import com.telbetix.service.BasicTelbetixServiceGateway;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.FunComponentType;
import it.smea.transformer.TelbetixDataStructure;
import it.smea.transformer.fbk.FBKData;
import it.smea.transformer.htm.TelbetixHtm;
import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.form.InputPanelResponse;
import it.smea.transformer.tree.TelbetixTreeNode;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a FUN through the Telbetix gateway and turns the result into XML, chosen by the component's
 * data structure.
 */
@Stateless
public class FileManager {

	/** Telbetix GW interface */
	@Inject
	BasicTelbetixServiceGateway basicTelbetixServiceGateway;

	@Inject
	private DataTransformer transformer;

	/** Logger component */
	private static final Logger LOGGER = LoggerFactory.getLogger(FileManager.class);

	/**
	 * Executes a FUN and transforms its result to XML
	 * 
	 * @param funExec the FUN as a String
	 * @return the result as XML, or null if the data structure is not managed
	 */
	public String exec(String funExec) {

		// Only the logged copy is cut to 500 characters. Parsing and type lookup always use the
		// full funExec, so an 800-character FUN logs only its first 500.
		String funString = funExec;
		
		if (funString.length() > 500) {
			funString = funString.substring(0, 500);
		}

		LOGGER.info("Invoke file service - begin: " + funString);
		FUN funFun = getFun(funExec);
		funFun = fixFun(funFun);
		LOGGER.debug("Invoke file service - FUN created");

		// The component type comes from the program in the FUN; the CGr setup variable is tried
		// only if that gives nothing.
		FunComponentType funComponentType = FunComponentType.getFromProgrammaInFun(funExec);
		if (funComponentType == null) {
			funComponentType = FunComponentType.getFromCGrInFun(funExec);
		}
		LOGGER.debug("Invoke file service - get component type");

		// An unknown component does not throw or return null. It yields FBK XML carrying one
		// level-80 ERROR message.
		if (funComponentType == null) {
			FBKData fbk = new FBKData();
			fbk.setFun(funFun);

			List<TelbeTixMessage> messages = new ArrayList<>();
			TelbeTixMessage message = new TelbeTixMessage(80, "ERROR", "Component " + funFun.getProgramma() + " not supported",
					"");
			messages.add(message);

			fbk.setMessages(messages);
			LOGGER.error("Component " + funFun.getProgramma() + " not supported");
			return this.transformer.FBKToXml(fbk, funFun);
		}

		LOGGER.debug("Invoke file service - execute fun...");
		TelbetixDataStructure telbetixDataStructure = null;
		if (funComponentType != null && funComponentType.getDataStructure() != null) {
			Class<?> dataStructureClass = funComponentType.getDataStructure().getRawType();
			if (TelbetixTable.class.equals(dataStructureClass)) {
				telbetixDataStructure = this.basicTelbetixServiceGateway.get(TelbetixTable.class, funFun);
			} else if (TelbetixTreeNode.class.equals(dataStructureClass)) {
				telbetixDataStructure = this.basicTelbetixServiceGateway.get(TelbetixTreeNode.class, funFun);
			} else if (FBKData.class.equals(dataStructureClass)) {
				telbetixDataStructure = this.basicTelbetixServiceGateway.get(FBKData.class, funFun);
			} else if (TelbetixHtm.class.equals(dataStructureClass)) {
				telbetixDataStructure = this.basicTelbetixServiceGateway.get(TelbetixHtm.class, funFun);
			} else if (InputPanelResponse.class.equals(dataStructureClass)) {
				telbetixDataStructure = this.basicTelbetixServiceGateway.get(InputPanelResponse.class, funFun);
			} else {
				LOGGER.error("This datastructure isn't managed yet: " + dataStructureClass);
				return null;
			}
			LOGGER.debug("Invoke file service - fun executed");
		} else {
			LOGGER.error("Invalid data structure when calling fun: " + funExec);
			return null;
		}

		LOGGER.debug("Invoke file service - transform result");
		String xml = "";
		if (telbetixDataStructure instanceof TelbetixTable) {
			TelbetixTable table = (TelbetixTable) telbetixDataStructure;
			xml = this.transformer.TelbetixTableToXml(table, funFun);
		} else if (telbetixDataStructure instanceof TelbetixTreeNode) {
			TelbetixTreeNode tree = (TelbetixTreeNode) telbetixDataStructure;
			xml = this.transformer.TelbetixTreeToXML(tree, funFun);
		} else if (telbetixDataStructure instanceof FBKData) {
			FBKData fbk = (FBKData) telbetixDataStructure;
			xml = this.transformer.FBKToXml(fbk, funFun);
		} else if (telbetixDataStructure instanceof TelbetixHtm) {
			TelbetixHtm htm = (TelbetixHtm) telbetixDataStructure;
			xml = this.transformer.HtmToXml(htm, funFun);
		} else if (telbetixDataStructure instanceof InputPanelResponse) {

		}
		LOGGER.debug("Invoke file service - transform end");
		LOGGER.info("Invoke file service - end: "+funString);
		return xml;
	}

	/**
	 * Method that builds the FUN object from a String
	 * 
	 * @param fun el oggetto String utilizzato costruire il FUN
	 * @return un oggetto FUN
	 */
	private FUN getFun(String fun) {
		FUN funFun = new FUNParser().parse(fun);
		// A CGr setup variable, when present, replaces the program parsed from the FUN.
		String cgr = AssigmentExecutor.getSetupSetupVarValue(fun, "CGr");
		if (cgr != null) {
			funFun.setProgramma(cgr);
		}
		return funFun;
	}

	/**
	 * Method that corrects data in the case that paths are entered. In particular,
	 * puts the paths of the first two objects in a uniform separator format and
	 * replaces an empty Encod() in the parameter with Encod(UTF-8).
	 * 
	 * @param fun il FUN su cui applicare le modifiche
	 * @return il FUN modificato
	 */
	private FUN fixFun(FUN fun) {

		// Only the first two objects are normalised; empty slots are skipped.
		for (int i = 0; i <= 1; i++) {
			TelbetixObject obj = fun.getTelbetixObjs(i);
			if (obj != null) {
				String codiceObj = obj.getCodice();
				obj.setCodice(uniformPath(codiceObj));
				fun.setTelbetixObjs(i, obj);

			}
		}

		// Expects a non-null parameter. Only the exact empty Encod() is rewritten;
		// Encod(ISO-8859-1) stays as is.
		String parametro = fun.getParametro();
		if (parametro.contains("Encod()")) {
			parametro = parametro.replace("Encod()", "Encod(UTF-8)");
			fun.setParametro(parametro);
		}

		return fun;
	}

	/**
	 * Method that uniforms the path separator characters to the first separator
	 * found in the path - either / for Unix-like or \ for Windows
	 * 
	 * @return a String containing the path with uniformed separators
	 */
	private String uniformPath(String path) {

		String result = path;
		// Splitting drops trailing empty parts, so a trailing separator is lost: "/a/b/" becomes
		// "/a/b". A leading separator leaves an empty first part, which keeps it in the joined
		// result.
		String[] splitted = path.split("[\\/\\\\]");

		if (path.startsWith("\\")) {//windows-like
			result = String.join("\\", splitted);
		} else if (path.startsWith("/")) {//unix-like
			result = String.join("/", splitted);
		} else if (path.indexOf("/") > 0 || path.indexOf("\\") > 0) {

			// A missing separator has index -1 and sorts first, so the inner checks leave a path
			// with only one kind unchanged, e.g. "a\b". With both kinds, the earlier one wins:
			// "C:\dir/sub" becomes "C:\dir\sub".
			if (path.indexOf("/") < path.indexOf("\\")) {//unix-like: / come before \
				if (path.indexOf("/") != -1) {
					result = String.join("/", splitted);
				}
			} else {//windows-like: \ come before /

				if (path.indexOf("\\") != -1) {
					result = String.join("\\", splitted);
				}
			}

		}

		return result;
	}

}
